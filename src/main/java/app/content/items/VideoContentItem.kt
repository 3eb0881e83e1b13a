/*
 * Takes an article's top images as they are, along with its video, for view type 6. Either value
 * may be null.
 */
package app.content.items

import dk.jp.android.entities.capi.article.Article
import dk.jp.android.entities.capi.article.TopImagesItem
import dk.jp.android.entities.capi.article.Video

class VideoContentItem(article: Article) : ContentInterface {

    override val type = 6

    val topImages: List<TopImagesItem>? = article.topImages
    val video: Video? = article.video
}
