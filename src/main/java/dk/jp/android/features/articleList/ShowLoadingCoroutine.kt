/*
 * Makes the loading view visible, and does nothing when the binding or the view is null.
 */
package dk.jp.android.features.articleList

import android.view.View

internal fun ArticleListActivity.showLoading() {
    binding?.loadingView?.visibility = View.VISIBLE
}
