package app.config

import app.firebase.FirebaseProvider
import app.util.nonBlankOrNull
import com.google.firebase.remoteconfig.get
import dk.jp.common.JPLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.EmptyCoroutineContext

/**
 * The status message shown above the content, from the Remote Config "status_message".
 */
class StatusMessageHandler(
    private val firebaseProvider: FirebaseProvider,
) {
    companion object {
        /**
         * Shared by every instance, so the activity can collect it without one.
         */
        private val messageFlow = MutableStateFlow<String?>(null)

        fun getFlow(): Flow<String?> = messageFlow
    }

    fun refresh() {
        CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Default) {
            try {
                // A blank or missing message becomes null, which hides the message bar.
                messageFlow.value = firebaseProvider.remoteConfig["status_message"]
                    .asString()
                    .nonBlankOrNull()
            } catch (e: Exception) {
                JPLog.logError(LogTags.statusMessage(), "Failed to fetch status message: $e")
            }
        }
    }
}
