package dk.jp.android.entities.jobAds

import dk.jp.android.features.articleList.ArticleListContent
import kotlinx.serialization.Serializable

/**
 * A job ad row; snowplowEventData is the id its impression is tracked under.
 */
@Serializable
data class JobAd(
    val title: String? = null,
    val imageUrl: String? = null,
    val url: String? = null,
    val snowplowEventData: Int? = null,
) : ArticleListContent()
