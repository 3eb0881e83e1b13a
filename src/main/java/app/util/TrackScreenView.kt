package app.util

import com.snowplowanalytics.snowplow.event.ScreenView
import com.snowplowanalytics.snowplow.payload.SelfDescribingJson
import dk.jp.android.entities.capi.article.Article
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Tracks a screen view that carries the article and screen view entities.
 */
internal suspend fun AdsRepository.trackScreenView(
    resourceId: Int?,
    article: Article?,
    pageViewParams: AdsRepository.PageViewParams,
    screenName: String,
    isPersonalisedAdsEnabledByCmp: Boolean,
) = suspendCancellableCoroutine<Unit> { continuation ->
    scope.launch {
        val consentId = consentIdentification().fetchId()
        val userId = consentIdentification().userId()
        val entities = mutableListOf<SelfDescribingJson>()
        // Each entity is added only if built, so the event may carry zero, one or two entities.
        articleEntity(resourceId, article, pageViewParams)?.let(entities::add)
        screenViewEntity(consentId, userId)?.let(entities::add)
        // UUID.fromString throws unless consentId has UUID form.
        val event = ScreenView(
            name = screenName,
            id = UUID.fromString(consentId)
        ).entities(entities)
        trackerController().let { trackController ->
            val isUserAnonymised = isPersonalisedAdsEnabledByCmp.not()
            // Updated before track so this screen view is sent anonymised exactly when
            // personalised ads are off.
            if (trackController.userAnonymisation != isUserAnonymised) {
                /* if the user has turned off personalised ads, we want to track in anon mode. */
                trackController.userAnonymisation = isUserAnonymised
            }
            trackController.track(event)
        }
        continuation.resume(Unit)
    }.invokeOnCompletion {
        ScreenViewCrashLogger(it)
        // A failed job never reached resume: the caller gets its failure (a no-op once resumed)
        continuation.cancel(it)
    }
}
