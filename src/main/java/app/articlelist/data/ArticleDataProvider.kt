package app.articlelist.data

import app.frontpage.sync.FrontpageState
import app.frontpage.sync.SyncResult
import dk.jp.android.features.articleList.ArticleListView
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Builds the rows of one list (a front page or a template) and reports each load's state through
 * one flow: loading first, then the rows or the failure.
 */
abstract class ArticleDataProvider {

    private val results = MutableStateFlow<FrontpageState>(SyncResult.loading(null))

    /** Loads the list with this id; true when its rows were reported. */
    abstract suspend fun loadArticleList(articleListId: String): Boolean

    /** A null id loads the front page. */
    suspend fun loadArticles(id: String?): Boolean = loadArticleList(ArticleListView.fallbackToFrontpage(id))

    fun articlesFlow(): StateFlow<FrontpageState> = results

    fun resultEmitter(): MutableStateFlow<FrontpageState> = results
}
