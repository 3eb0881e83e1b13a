/*
 * Shows a status message in the message view, or hides the view and its container when the text is
 * null, empty or blank.
 */
package dk.jp.android.features.articleList

import androidx.core.view.isGone
import androidx.core.view.isVisible

internal fun ArticleListActivity.showText(text: String?) {
    val binding = this.binding ?: return
    val textView = binding.messageView ?: return
    val container = binding.messageContainer

    if (text.isNullOrBlank()) {
        textView.isGone = true
        container?.isGone = true
    } else {
        textView.text = text
        textView.isVisible = true
        container?.isVisible = true
    }
}
