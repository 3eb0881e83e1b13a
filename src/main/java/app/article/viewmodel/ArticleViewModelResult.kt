/*
 * Bundles a load state with the article and a tracking flag for the screen.
 */
package app.article.viewmodel

import app.util.ResultState
import dk.jp.android.entities.capi.article.Article

data class ArticleViewModelResult(
    val resultState: ResultState,
    val article: Article? = null,
    val shouldTrack: Boolean = false,
) {
    companion object {
        /**
         * A null article yields ERROR, any other SUCCESSFUL.
         */
        fun create(article: Article?, shouldTrack: Boolean) = ArticleViewModelResult(
            if (article != null ) ResultState.SUCCESSFUL else ResultState.ERROR,
            article,
            shouldTrack
        )
    }
}
