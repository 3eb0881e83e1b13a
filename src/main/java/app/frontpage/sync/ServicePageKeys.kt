package app.frontpage.sync

import dk.jp.android.entities.Identifiable
import dk.jp.android.entities.capi.article.Article
import dk.jp.android.entities.capi.servicePage.ServicePage

/** The keys service pages, list templates and articles are cached under: their id strings. */
object ServicePageKeys {
    fun keyOf(page: ServicePage): String = page.idString

    fun keyFor(article: Article): String = article.idString

    /** The id an article is reported under: its numeric id, else its key. */
    fun getServicePageId(article: Article): String = article.servicePageKeys().firstOrNull()?.toString() ?: keyFor(article)
}

val Identifiable.key: String
    get() = idString

val Article.keyFor: String
    get() = ServicePageKeys.keyFor(this)

/** The ids an article is known by, its numeric id first. */
fun Article.servicePageKeys(): List<Int> = listOfNotNull(id.takeIf { it != 0 }, idString.toIntOrNull())

/** What access the article asks of its reader: true when light access (a login) is enough. */
fun Article.needsLightAccess(): Boolean = articleIsNeedingLightAccess
