/*
 * Sets the update-time text for the given sync method using the latest-update-time string
 * resource.
 */
package dk.jp.android.features.articleList

import app.sync.ArticleLoader
import dk.jp.android.R.string as AppStringResources

internal fun ArticleListActivity.updateTime(syncMethod: ArticleLoader) {
    setUpdateTimeText(syncMethod, AppStringResources.latest_update_time)
}
