/*
 * Loads content for the fragment's section URL; the cast throws unless the fragment is an
 * ArticleListFragment.
 */
package dk.jp.android.features.articleList

import androidx.fragment.app.Fragment

internal suspend fun ArticleListActivity.loadFragmentQuery(fragment: Fragment) {
    val query = (fragment as ArticleListFragment).getSectionUrl()
    viewModel.getContent(query)
}
