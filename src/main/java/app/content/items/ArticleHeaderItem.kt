/*
 * Pulls the partner image, a plain-text maerke, an alternative byline and the authors from an
 * article for the header row, view type 12.
 */
package app.content.items

import dk.jp.android.entities.capi.article.Article
import app.util.nonBlankOrNull
import org.jsoup.Jsoup

class ArticleHeaderItem(article: Article) : ContentInterface {

    override val type = 12

    val imageUrl: String? = article.partner?.imageUrl

    /**
     * Jsoup strips the markup, so a maerke that is only tags or whitespace ends up null.
     */
    val maerke: String? = article.maerke
            ?.nonBlankOrNull()
            ?.let { Jsoup.parseBodyFragment(it).text().trim().nonBlankOrNull() }

    val byline: String? = article.alternativeByline
            ?.nonBlankOrNull()

    val authors = article.publishData?.authors
}
