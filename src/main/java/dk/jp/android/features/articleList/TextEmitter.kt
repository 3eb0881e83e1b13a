/*
 * Receives status messages from a flow and shows each one on the main thread through the activity.
 */
package dk.jp.android.features.articleList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

internal class TextEmitter(
    private val scope: CoroutineScope,
    private val activity: ArticleListActivity,
) : FlowCollector<String?> {

    override suspend fun emit(value: String?) {
        // Each value gets its own child coroutine of the given scope, so cancelling that scope
        // also cancels updates that have not yet run.
        scope.launch(Dispatchers.Main) {
            activity.showText(value)
        }
    }
}
