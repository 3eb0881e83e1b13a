/*
 * Collects the status message flow and passes each message to a TextEmitter for display.
 */
package dk.jp.android.features.articleList

import app.config.StatusMessageHandler
import kotlinx.coroutines.CoroutineScope

internal suspend fun collectText(scope: CoroutineScope, activity: ArticleListActivity) {
    StatusMessageHandler.getFlow().collect(TextEmitter(scope, activity))
}
