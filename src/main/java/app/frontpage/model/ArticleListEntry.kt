package app.frontpage.model

import articlelist.ArticleListLayoutType
import dk.jp.android.features.articleList.ArticleListContent

/**
 * One row of an article list: its content and the layout it is shown with.
 */
data class ArticleListEntry(
    val content: ArticleListContent,
    val layoutType: ArticleListLayoutType,
)
