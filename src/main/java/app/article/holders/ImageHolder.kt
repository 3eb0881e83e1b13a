/*
 * Shows an article's top image with an optional caption and opens it fullscreen on tap.
 * bindContent only stores the item; the views are filled in onViewAttachedToWindow. The primary
 * top image is chosen, falling back to the first one, and the whole row is hidden when no usable
 * URL results.
 */
package app.article.holders

import android.view.View
import app.article.viewmodel.ArticleSettings
import app.content.items.ContentInterface
import app.content.items.TopImagesContentItem
import app.databinding.ImageContentBinding
import app.image.loadImage
import app.mappers.TopImageMapper
import dk.jp.android.R.bool as BoolRes
import app.util.BooleanUtils
import app.util.clearSelection
import app.util.nonBlankOrNull
import dk.jp.android.features.imageView.ImageItem
import dk.jp.android.features.imageView.ImageViewFragment

class ImageHolder(view: View) : ArticleContentHolder(view), View.OnAttachStateChangeListener {

    private val binding = ImageContentBinding.bind(itemView)

    private var imageContent: TopImagesContentItem? = null

    /**
     * Works from the last stored item. If bindContent received something other than a
     * TopImagesContentItem, imageContent is null and the views keep what they showed before.
     */
    private fun bindImage() {
        imageContent?.also { item ->

            binding.tvImageCaption.setTextIsSelectable(ArticleSettings.getInstance().isTextSelectable())
            val imageItem = item.topImages?.let { TopImageMapper.map(it) }?.let { topImages ->
                (topImages.find { ti -> ti.primary == true } ?: topImages.firstOrNull())?.let { topImage ->
                    ImageItem(topImage.small?.url, topImage.big?.url, topImage.imageCaption)
                }
            }
            val captionText = imageItem?.caption?.nonBlankOrNull()
            binding.tvImageCaption.also { imageCaptionView ->
                imageCaptionView.text = captionText
                imageCaptionView.visibility = BooleanUtils.toVisibility(captionText != null)
            }

            val imgUrl = imageItem?.let {
                // A resource flag picks the big or the small URL. A blank URL counts as none and
                // hides itemView.
                if (itemView.resources.getBoolean(BoolRes.useBigImageInArticleView)) it.bigUrl else it.smallUrl
            }?.nonBlankOrNull()

            itemView.visibility = BooleanUtils.toVisibility(imgUrl != null)

            binding.img.loadImage(imgUrl)

            // Without an image item no click listener is set, so a listener from an earlier bind
            // stays in place.
            imageItem?.let { image ->
                itemView.setOnClickListener { v ->
                    onImageClick(image, v)
                }
            }
        }
    }

    private fun onImageClick(imageItem: ImageItem, view: View) {

        // Nothing opens when no ArticleListActivity hosts the view.
        getHostActivity()?.supportFragmentManager?.also { fm ->

            fm.beginTransaction()
                .add(ImageViewFragment.newInstance(imageItem), "FULLSCREEN_DIALOG_FRAGMENT_TAG")
                .commit()
        }
    }

    override fun bindContent(content: ContentInterface) {
        imageContent = content as? TopImagesContentItem
    }

    override fun unbind() {
        binding.tvImageCaption.clearSelection()
    }

    override fun onViewAttachedToWindow(v: View) {
        bindImage()
    }

    override fun onViewDetachedFromWindow(v: View) = Unit
}
