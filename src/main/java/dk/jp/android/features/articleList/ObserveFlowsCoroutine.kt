/*
 * Starts the status-text and update-mode collectors as two concurrent child coroutines of this
 * scope.
 */
package dk.jp.android.features.articleList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.observeFlows(activity: ArticleListActivity) {
    launch { collectText(this, activity) }
    launch { collectFlexibility(this, activity) }
}
