package app.util

import android.content.Context
import auth.AuthManager
import com.snowplowanalytics.snowplow.Snowplow
import com.snowplowanalytics.snowplow.controller.TrackerController
import com.snowplowanalytics.snowplow.payload.SelfDescribingJson
import consent.ConsentDependentIdentification
import dk.jp.android.entities.capi.article.Article
import java.io.Serializable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The Snowplow side of the tracking facade: page views and job-ad impressions, with the entities
 * that describe them.
 */
class AdsRepository(
    applicationContext: Context,
    authManager: AuthManager,
    private val consentDependentIdentification: ConsentDependentIdentification,
) {
    /**
     * Where an opened page came from (for example an external referer), sent with its page view.
     */
    data class PageViewParams(val name: String? = null) : Serializable

    /**
     * Tracking calls run here, so a failing one does not cancel the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val tracker: TrackerController =
        Snowplow.createTracker(applicationContext, NAMESPACE, COLLECTOR_ENDPOINT)

    fun consentIdentification(): ConsentDependentIdentification = consentDependentIdentification

    fun trackerController(): TrackerController = tracker

    /**
     * Null when there is neither a section id nor an article to describe.
     */
    fun articleEntity(resourceId: Int?, article: Article?, pageViewParams: PageViewParams): SelfDescribingJson? {
        if (resourceId == null && article == null) return null
        val data = mutableMapOf<String, Any>()
        resourceId?.let { data["sectionId"] = it }
        article?.let {
            data["articleId"] = it.id
            it.homeSectionName?.let { name -> data["sectionName"] = name }
            data["locked"] = it.locked == true
        }
        pageViewParams.name?.let { data["referer"] = it }
        return SelfDescribingJson(ARTICLE_SCHEMA, data)
    }

    fun screenViewEntity(consentId: String, userId: String?): SelfDescribingJson? {
        val data = mutableMapOf<String, Any>("consentId" to consentId)
        userId?.let { data["userId"] = it }
        return SelfDescribingJson(SCREEN_VIEW_SCHEMA, data)
    }

    /**
     * Null when there are no slots to report.
     */
    fun impressionEntity(slotIds: Set<String>, consentId: String): SelfDescribingJson? {
        if (slotIds.isEmpty()) return null
        return SelfDescribingJson(IMPRESSION_SCHEMA, mapOf("slotIds" to slotIds.toList(), "consentId" to consentId))
    }

    suspend fun updateJobAds(personalized: Boolean, jobAdIds: Set<String>) =
        trackImpression(jobAdIds, personalized)

    suspend fun sendPageView(
        personalized: Boolean,
        pageName: String,
        id: Int?,
        article: Article?,
        pageViewParams: PageViewParams?,
    ) = trackScreenView(id, article, pageViewParams ?: PageViewParams(), pageName, personalized)

    private companion object {
        const val NAMESPACE = "app"
        const val COLLECTOR_ENDPOINT = "https://collector.newsapp.example"
        const val ARTICLE_SCHEMA = "iglu:example.newsapp/article/jsonschema/1-0-0"
        const val SCREEN_VIEW_SCHEMA = "iglu:example.newsapp/screen_view/jsonschema/1-0-0"
        const val IMPRESSION_SCHEMA = "iglu:example.newsapp/impression/jsonschema/1-0-0"
    }
}
