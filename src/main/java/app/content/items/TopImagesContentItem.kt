/*
 * Maps an article's top images through TopImageMapper for view type 13. Without top images, the
 * list is null.
 */
package app.content.items

import dk.jp.android.entities.capi.article.Article
import app.mappers.TopImageMapper
import dk.jp.android.entities.capi.article.TopImagesItem

class TopImagesContentItem(article: Article) : ContentInterface {

    override val type = 13

    val topImages: List<TopImagesItem>? = article.topImages?.let { TopImageMapper.map(it) }
}
