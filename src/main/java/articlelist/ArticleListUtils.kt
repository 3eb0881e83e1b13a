/*
 * Holds the shared log tag for the article list and tells which layout types are FRAPI article
 * rows.
 */
package articlelist

internal val TAG = ArticleListAdapter::class.java.simpleName

/**
 * True for exactly the five types that onCreateViewHolder gives an ArticleViewHolder.
 */
internal fun ArticleListLayoutType.isFrapiArticle(): Boolean =
    when (this) {
        ArticleListLayoutType.STANDARD_FRAPI_ARTICLE,
        ArticleListLayoutType.TOP_FRAPI_ARTICLE,
        ArticleListLayoutType.MOST_READ_FRAPI_ARTICLE,
        ArticleListLayoutType.LATEST_NEWS_FRAPI_ARTICLE,
        ArticleListLayoutType.DAILY_LIVE_CONTENT_ARTICLE -> true

        else -> false
    }
