package app.config

import app.firebase.FirebaseProvider
import app.util.nonBlankOrNull
import com.google.firebase.remoteconfig.get
import dk.jp.common.JPLog

/**
 * Where the "buy a subscription" buttons lead, from the Remote Config
 * "subscription_call_to_action_url".
 */
class SubscriptionMatrix(
    private val firebaseProvider: FirebaseProvider,
) {
    companion object {
        @Volatile
        private var callToActionUrl: String? = null

        /**
         * Null until a refresh has read a non-blank URL.
         */
        fun callToActionUrl(): String? = callToActionUrl
    }

    fun refresh() {
        try {
            callToActionUrl = firebaseProvider.remoteConfig["subscription_call_to_action_url"]
                .asString()
                .nonBlankOrNull()
        } catch (e: Exception) {
            JPLog.logError(LogTags.subscriptionMatrix(), "Failed to read subscription matrix: $e")
        }
    }
}
