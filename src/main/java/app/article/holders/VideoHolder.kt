/*
 * Shows a video's thumbnail and caption and starts playback through the host activity on tap. The
 * thumbnail comes from the primary top image, or else the first one; with no image, a placeholder
 * drawable is shown and the caption is hidden. The tap target is the thumbnail's parent, and the
 * playback URL is the video's iPhoneUrl.
 */
package app.article.holders

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import app.article.viewmodel.ArticleSettings
import app.content.items.ContentInterface
import app.content.items.VideoContentItem
import app.databinding.VideoBinding
import app.image.loadImage
import app.mappers.TopImageMapper
import dk.jp.android.R.drawable as DrawableRes
import app.util.clearSelection

class VideoHolder(view: View) : ArticleContentHolder(view) {

    private val binding = VideoBinding.bind(itemView)

    /**
     * The content must be a VideoContentItem; the cast throws for any other type.
     */
    override fun bindContent(content: ContentInterface) {

        (content as VideoContentItem).also {
            val mediaUrl = it.video?.iPhoneUrl
            val topImage = it.topImages?.let { i -> TopImageMapper.map(i) }?.let { topImages ->
                topImages.find { ti -> ti.primary == true } ?: topImages.firstOrNull()
            }
            topImage?.also { image ->
                binding.imgThumb.loadImage(image.small?.url)
                val imageCaption = image.imageCaption
                binding.tvVideoCaption.also { tv ->
                    tv.visibility =
                        if (imageCaption.isNullOrBlank()) View.GONE else View.VISIBLE
                    tv.text = imageCaption
                    tv.setTextIsSelectable(ArticleSettings.getInstance().isTextSelectable())
                }
            } ?: kotlin.run {
                binding.tvVideoCaption.visibility = View.GONE
                AppCompatResources.getDrawable(itemView.context, DrawableRes.video_preview_empty)?.also { d ->
                    binding.imgThumb.setImageDrawable(d)
                }
            }

            // A listener is attached only when the parent is a ViewGroup.
            binding.imgThumb.parent.also { container ->
                if (container is ViewGroup) {
                    container.setOnClickListener { v ->
                        onVideoThumbClick(mediaUrl, v)
                    }
                }
            }
        }
    }

    override fun unbind() {
        binding.tvVideoCaption.clearSelection()
    }

    private fun onVideoThumbClick(url: String?, view: View) {

        // A null url or a missing host activity makes the tap do nothing.
        url?.also {
            getHostActivity()?.openVideo(it)
        }
    }
}
