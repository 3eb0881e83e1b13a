/*
 * Receives update mode names from a flow and applies each one to the activity on the main thread.
 */
package dk.jp.android.features.articleList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

internal class FlexibilityEmitter(
    private val scope: CoroutineScope,
    private val activity: ArticleListActivity,
) : FlowCollector<String?> {

    override suspend fun emit(value: String?) {
        // Launching here instead of applying inline lets emit return without waiting for the UI
        // work to finish.
        scope.launch(Dispatchers.Main) {
            activity.applyFlexibility(value)
        }
    }
}
