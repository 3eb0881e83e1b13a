/*
 * Publishes the `update_info` Remote Config string to listeners through a state flow. The flow
 * lives in the companion object, so every instance writes the same flow and it can be read without
 * an instance. It starts as null and becomes null again whenever `nonBlankOrNull` yields null.
 */
package app.config

import app.firebase.FirebaseProvider
import app.util.nonBlankOrNull
import com.google.firebase.remoteconfig.get
import dk.jp.common.JPLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Checks for any Updates via the Firebase Remote Config Update info.
 */
class UpdateChecker(
    private val firebaseProvider: FirebaseProvider,
) {
    companion object {
        private val updateFlow = MutableStateFlow<String?>(null)

        /**
         * Returns the flow typed as `StateFlow`, so callers can collect it but not emit.
         */
        fun getReadOnlyUpdateFlow(): StateFlow<String?> {
            return updateFlow
        }
    }

    fun checkForUpdate() {
        // Returns immediately, and the read happens on `Dispatchers.Default` in a scope that
        // nothing cancels.
        CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Default) {
            try {
                val newValue = firebaseProvider.remoteConfig["update_info"]
                    .asString()
                    .nonBlankOrNull()

                // If the value has changed, we emit the update to all listeners
                if (newValue != updateFlow.value) {
                    updateFlow.emit(newValue)
                }
            } catch (e: Exception) {
                // A failed read is only logged, and the flow keeps its last value.
                JPLog.logError(LogTags.updateChecker(), "Failed to fetch update information: $e")
            }
        }
    }
}
