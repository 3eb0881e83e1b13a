/*
 * Wraps a whole article as a content item of view type 19.
 */
package app.content.items

import dk.jp.android.entities.capi.article.Article

class ArticleContentItem(
    val article: Article
) : ContentInterface {

    override val type = 19
}
