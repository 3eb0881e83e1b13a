package app.content.items

import dk.jp.android.entities.capi.article.Article
import qj.map

class TopImagesContentItem(article: Article) : ContentInterface {

    override val type = 13

    /**
     * Null when the article has no top images; map() runs only otherwise.
     */
    val topImages: List<*>? = article.topImages?.map()
}
