/*
 * Turns a ListContentItem into one HTML string and shows it as spanned text with links that can be
 * tapped.
 */
package app.article.holders

import android.view.View
import app.article.html.ArticleHtmlParser
import app.article.viewmodel.ArticleSettings
import app.content.items.ContentInterface
import app.content.items.ListContentItem
import app.databinding.ListBinding
import app.util.clearSelection
import java.lang.ref.WeakReference

/**
 * A list from the body text: bullets, or "1.", "2.", ... when numbered. Links in the items open as
 * in body text.
 */
class ListHolder(view: View) : ArticleContentHolder(view) {

    private val binding = ListBinding.bind(itemView)

    private val htmlParser = ArticleHtmlParser()

    override fun bindContent(content: ContentInterface) {
        val item = content as ListContentItem
        // Numbered lists become plain lines joined by <br>, so items a and b give "1. a<br>2. b".
        // Other lists keep their outer HTML inside a ul.
        val html = if (item.numbered) {
            item.listItems.mapIndexed { index, element -> "${index + 1}. ${element.html()}" }.joinToString("<br>")
        } else {
            "<ul>${item.listItems.outerHtml()}</ul>"
        }
        binding.tvList.setTextIsSelectable(ArticleSettings.getInstance().isTextSelectable())
        binding.tvList.text = htmlParser.toSpannedText(html, WeakReference(binding.tvList))
        // Without this movement method, links in the spanned text would not react to taps.
        binding.tvList.movementMethod = createLinkMovement()
    }

    override fun unbind() {
        binding.tvList.clearSelection()
    }
}
