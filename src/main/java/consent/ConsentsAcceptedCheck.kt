package consent

import com.usercentrics.sdk.UsercentricsServiceConsent
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

fun checkConsentsAccepted(
    consentIds: Set<String>,
    cont: Continuation<Boolean>,
    services: List<UsercentricsServiceConsent>
) {
    // all() on an empty list is true, so no ids must resume false explicitly.
    if (consentIds.isEmpty()) {
        cont.resume(false)
        return
    }
    // GDPR: loop over the provided consent ids to check each of them
    val allAccepted = consentIds.map {
        // An id with no matching service counts as not accepted.
        val foundConsent = services.find { item -> item.templateId == it }
        foundConsent != null && foundConsent.status
    }.all { it }

    cont.resume(allAccepted)
}
