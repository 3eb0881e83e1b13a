package app.mappers

import dk.jp.android.entities.capi.article.TopImagesItem
import dk.jp.android.entities.capi.template.ElementsItem
import dk.jp.android.entities.frapi.frontpage.article.FRAPIArticle

/** Prepares content with images for the lists and the article screen. */
object TopImageMapper {

    /** The teasers a list can show: those with an id to open. */
    fun map(articles: List<FRAPIArticle>): List<FRAPIArticle> = articles.filter { it.id != null }

    /** The latest-news elements that link somewhere. */
    fun toElementsItems(elements: List<ElementsItem>): List<ElementsItem> = elements.filter { !it.url.isNullOrBlank() }

    /** The top images that have a picture to show: a small or a big url. */
    @JvmName("mapTopImages")
    fun map(images: List<TopImagesItem>): List<TopImagesItem> =
        images.filter { !it.small?.url.isNullOrBlank() || !it.big?.url.isNullOrBlank() }
}
