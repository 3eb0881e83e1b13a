package app.article.holders

import android.view.View
import android.view.ViewGroup
import app.content.items.ContentInterface
import app.content.items.LinkContentItem
import app.databinding.VideoBinding
import app.image.loadImage
import app.util.clearSelection
import app.util.toVisibility

/**
 * A video embedded in the body text: its thumbnail and caption; a tap plays the video.
 */
class EmbedHolder(view: View) : ArticleContentHolder(view) {

    private val binding = VideoBinding.bind(itemView)

    override fun bindContent(content: ContentInterface) {
        val item = content as LinkContentItem
        // The label holds the thumbnail url and the description the caption.
        binding.imgThumb.loadImage(item.label)
        binding.tvVideoCaption.text = item.description
        binding.tvVideoCaption.visibility = (!item.description.isNullOrBlank()).toVisibility()
        (binding.imgThumb.parent as? ViewGroup)?.setOnClickListener {
            getHostActivity()?.openVideo(item.url)
        }
    }

    override fun unbind() {
        binding.tvVideoCaption.clearSelection()
    }
}
