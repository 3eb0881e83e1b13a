/*
 * Puts an ArticleListFragment with the best section item into the container when the back stack is
 * empty, then resumes the continuation.
 */
package dk.jp.android.features.articleList

import dk.jp.common.JPLog
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import app.util.getActivityName

internal suspend fun ArticleListActivity.replaceWithArticleListFragment(continuation: Continuation<Unit>) {
    // Acts only on an empty back stack; the continuation is resumed either way.
    if (backstackIsEmpty) {
        JPLog.logDebug(getActivityName(this), "replaceFragmentWithArticleListFragmentIfWanted() before getFragment<ArticleListFragment>().")
        // An ArticleListFragment already held by the fragment manager is reused; a new one is
        // created only when none exists.
        val articleListFragment = supportFragmentManager.fragments.firstOrNull { it is ArticleListFragment } as? ArticleListFragment
            ?: ArticleListFragment()
        replaceFragment(articleListFragment, bestArticleListItem)
        JPLog.logDebug(getActivityName(this), "replaceFragmentWithArticleListFragmentIfWanted() after getFragment<ArticleListFragment>().")
    }
    continuation.resume(Unit)
}
