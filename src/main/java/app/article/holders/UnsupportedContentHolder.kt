/*
 * Shows a fixed placeholder link for article content that cannot be rendered in the app, pointing
 * to the item's URL. The link HTML is converted to spanned text by ArticleHtmlParser, and a link
 * movement method makes it tappable. Text selectability follows the global ArticleSettings, and
 * unbind clears any selection left on the recycled view.
 */
package app.article.holders

import android.view.View
import app.article.html.ArticleHtmlParser
import app.article.viewmodel.ArticleSettings
import app.content.items.ContentInterface
import app.content.items.UrlContentItem
import app.util.clearSelection
import databinding.UnsupportedContentBinding
import java.lang.ref.WeakReference

class UnsupportedContentHolder(view: View) : ArticleContentHolder(view) {
    private val binding = UnsupportedContentBinding.bind(view)
    private val htmlRenderer = ArticleHtmlParser()

    override fun bindContent(content: ContentInterface) {
        if (content !is UrlContentItem) return
        // A missing URL skips binding, leaving whatever text the view held before.
        val url = content.url ?: return
        // Create a placeholder clickable link
        val placeholderHtml =
            "<a href=$url>Nogle af elementerne i denne artikel kan ikke vises her. Du kan i stedet \u00e5bne artiklen i din browser.</a>"

        binding.tvUnsupportedContentPlaceholder.setTextIsSelectable(
            ArticleSettings.getInstance().isTextSelectable()
        )
        binding.tvUnsupportedContentPlaceholder.text = placeholderHtml.trim()
        // The parser receives only a weak reference to the text view, so it does not keep the view
        // alive.
        binding.tvUnsupportedContentPlaceholder.text = htmlRenderer.toSpannedText(
            placeholderHtml, WeakReference(binding.tvUnsupportedContentPlaceholder)
        )
        // Without a link movement method the anchor would render but not respond to taps.
        binding.tvUnsupportedContentPlaceholder.movementMethod = createLinkMovement()
    }

    override fun unbind() {
        binding.tvUnsupportedContentPlaceholder.clearSelection()
    }

    companion object {
        val TAG: String = UnsupportedContentHolder::class.java.simpleName
    }
}
