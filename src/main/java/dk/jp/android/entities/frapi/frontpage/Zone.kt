package dk.jp.android.entities.frapi.frontpage

import dk.jp.android.entities.frapi.frontpage.article.FRAPIArticle
import dk.jp.android.entities.frapi.frontpage.banners.Banners
import kotlinx.serialization.Serializable

/**
 * One block of a front page; identifier names the zone, e.g. "latest_news_zone".
 */
@Serializable
data class Zone(
    val identifier: String? = null,
    val title: String? = null,
    val metadata: ZoneMetadata? = null,
    val frapiArticles: List<FRAPIArticle>? = null,
    val banners: Banners? = null,
)
