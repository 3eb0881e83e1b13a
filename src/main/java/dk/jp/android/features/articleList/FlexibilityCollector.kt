/*
 * Collects the update flow and hands each value to a FlexibilityEmitter bound to the given
 * activity.
 */
package dk.jp.android.features.articleList

import app.config.UpdateChecker
import kotlinx.coroutines.CoroutineScope

internal suspend fun collectFlexibility(scope: CoroutineScope, activity: ArticleListActivity) {
    UpdateChecker.getReadOnlyUpdateFlow().collect(FlexibilityEmitter(scope, activity))
}
