package consent

import com.usercentrics.sdk.UsercentricsServiceConsent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.suspendCoroutine

/**
 * Suspends until checkConsentsAccepted resumes the continuation; an empty id set yields false, not
 * true.
 */
suspend fun CoroutineScope.areConsentsAccepted(consentIds: Set<String>, services: List<UsercentricsServiceConsent>): Boolean =
    suspendCoroutine { cont ->
        // The check runs on the default dispatcher and resumes this continuation with its result.
        launch(Dispatchers.Default) { checkConsentsAccepted(consentIds, cont, services) }
    }
