package app.util

import com.snowplowanalytics.snowplow.event.Structured
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Tracks a job ad impression as a structured event.
 */
internal suspend fun AdsRepository.trackImpression(
    slotIds: Set<String>,
    isPersonalisedAdsEnabledByCmp: Boolean,
) = suspendCancellableCoroutine<Unit> { continuation ->
    scope.launch {
        // Any throwable from this job is passed to CrashLogger and to the caller on completion.
        val consentId = consentIdentification().fetchId()
        val impressionEntity = impressionEntity(slotIds, consentId)
        // A missing impression entity still sends the event, with an empty entity list.
        val entities = impressionEntity?.let { mutableListOf(it) } ?: mutableListOf()
        val event = Structured(category = "JobAd", action = "Impression").entities(entities)

        trackerController().let { trackController ->
            val isUserAnonymised = isPersonalisedAdsEnabledByCmp.not()
            // Set before track so this event uses the mode matching the CMP choice; personalised
            // ads off means anonymised.
            if (trackController.userAnonymisation != isUserAnonymised) {
                /* if the user has turned off personalised ads, we want to track in anon mode. */
                trackController.userAnonymisation = isUserAnonymised
            }
            trackController.track(event)
        }
        continuation.resume(Unit)
    }.invokeOnCompletion {
        CrashLogger(it)
        // A failed job never reached resume: the caller gets its failure (a no-op once resumed)
        continuation.cancel(it)
    }
}
