/*
 * Shows a paragraph of article text parsed from HTML into spans, with links routed through the
 * base class's link handling. Blank text clears the view instead. TAG is also used by
 * ArticleContentHolder's log calls.
 */
package app.article.holders

import android.view.View
import app.article.html.ArticleHtmlParser
import app.article.viewmodel.ArticleSettings
import app.content.items.ContentInterface
import app.content.items.TextContentItem
import app.databinding.TextContentBinding
import app.util.clearSelection
import app.util.nonBlankOrNull
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.common.JPLog
import java.lang.ref.WeakReference

class TextContentHolder(view: View) : ArticleContentHolder(view) {

    private val binding = TextContentBinding.bind(itemView)

    private val htmlParser = ArticleHtmlParser()

    override fun bindContent(content: ContentInterface) {
        (content as TextContentItem).also {
            // Blank or whitespace-only text clears the view's previous text and listener.
            it.text.also { text ->
                text.trim().toString().nonBlankOrNull()?.also { t ->
                    binding.tvText.setTextIsSelectable(ArticleSettings.getInstance().isTextSelectable())
                    // The plain string is set first and is then replaced by the parsed spans; the
                    // parser gets a weak reference to the view.
                    binding.tvText.text = t
                    binding.tvText.text = htmlParser.toSpannedText(t, WeakReference(binding.tvText))
                    binding.tvText.movementMethod = createLinkMovement()
                    binding.tvText.setOnLongClickListener { v ->
                        onTextLongClick(v)
                    }
                } ?: run {
                    binding.tvText.text = null
                    binding.tvText.setOnLongClickListener(null)
                }
            }
        }
    }

    /**
     * Consumes the long press only when a selection exists and holds nothing but whitespace; for
     * example, a selection of three spaces returns true. Otherwise it returns false, which leaves
     * default handling in place. Errors while reading the selection are logged and return false.
     */
    fun onTextLongClick(view: View): Boolean {
        return try {
            binding.tvText.hasSelection() && binding.tvText.text.subSequence(
                binding.tvText.selectionStart,
                binding.tvText.selectionEnd
            ).isBlank()
        } catch (ex: Exception) {
            JPLog.logCrash(Firebase.crashlytics, TAG, ex)
            false
        }
    }

    override fun unbind() {
        binding.tvText.clearSelection()
    }

    companion object {

        val TAG = TextContentHolder::class.java.simpleName
    }
}
