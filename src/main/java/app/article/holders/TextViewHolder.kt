/*
 * Shows a quote item, with its HTML text turned into spanned text with link handling and its
 * source shown as plain text. Both views follow the article setting for selectable text, and
 * unbind clears any selection left in them.
 */
package app.article.holders

import android.view.View
import app.article.html.ArticleHtmlParser
import app.article.viewmodel.ArticleSettings
import app.content.items.ContentInterface
import app.content.items.QuoteContentItem
import app.databinding.ItemTextBinding
import app.util.clearSelection
import java.lang.ref.WeakReference

class TextViewHolder(view: View) : ArticleContentHolder(view) {
    private val binding = ItemTextBinding.bind(itemView)

    private val htmlParser = ArticleHtmlParser()

    override fun bindContent(content: ContentInterface) {
        val contentItem = content as QuoteContentItem
        // A null text leaves the view empty. The parser receives only a weak reference to the
        // TextView.
        binding.tvText.text = contentItem.text?.let {
            htmlParser.toSpannedText(it,  WeakReference(binding.tvText))
        }
        binding.tvText.movementMethod = this.createLinkMovement()
        binding.tvText.setTextIsSelectable(ArticleSettings.getInstance().isTextSelectable())

        binding.tvSource.text = contentItem.source
        binding.tvSource.setTextIsSelectable( ArticleSettings.getInstance().isTextSelectable())
    }

    override fun unbind() {
        binding.tvText.clearSelection()
        binding.tvSource.clearSelection()
    }
}
