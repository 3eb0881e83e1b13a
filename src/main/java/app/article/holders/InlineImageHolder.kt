/*
 * Binds an inline image row: a caption that becomes null when blank, and an image whose size
 * variant a boolean resource picks. With no usable url the whole row is hidden. A tap adds a
 * full-screen image fragment for the same image item.
 */
package app.article.holders

import android.view.View
import app.article.viewmodel.ArticleSettings
import app.content.items.ContentInterface
import app.content.items.ImageContentItem
import app.databinding.InlineImageBinding
import app.image.loadImage
import app.util.clearSelection
import app.util.nonBlankOrNull
import app.util.toVisibility
import dk.jp.android.features.imageView.ImageViewFragment
import dk.jp.android.R.bool as BoolRes

/**
 * An image in the body text and its caption; a tap opens it full screen. An image without a url
 * is hidden.
 */
class InlineImageHolder(view: View) : ArticleContentHolder(view) {

    private val binding = InlineImageBinding.bind(itemView)

    override fun bindContent(content: ContentInterface) {
        val imageItem = (content as ImageContentItem).imageItem
        val caption = imageItem.caption?.nonBlankOrNull()
        binding.tvImageCaption.text = caption
        binding.tvImageCaption.visibility = (caption != null).toVisibility()
        binding.tvImageCaption.setTextIsSelectable(ArticleSettings.getInstance().isTextSelectable())

        // The resource picks bigUrl or smallUrl, and a blank url counts as none, so a smallUrl of
        // " " hides the row.
        val imgUrl = (if (itemView.resources.getBoolean(BoolRes.useBigImageInArticleView)) imageItem.bigUrl else imageItem.smallUrl)
            ?.nonBlankOrNull()
        itemView.visibility = (imgUrl != null).toVisibility()
        binding.img.loadImage(imgUrl)

        // The listener is set again on every bind, so it opens the image bound now and not one
        // from an earlier use of this row.
        itemView.setOnClickListener {
            getHostActivity()?.supportFragmentManager
                ?.beginTransaction()
                ?.add(ImageViewFragment.newInstance(imageItem), "FULLSCREEN_DIALOG_FRAGMENT_TAG")
                ?.commit()
        }
    }

    override fun unbind() {
        binding.tvImageCaption.clearSelection()
    }
}
