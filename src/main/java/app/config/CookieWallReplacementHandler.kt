/*
 * Reads two Firebase Remote Config values on a background coroutine and keeps the result in a
 * state flow, which `currentValue` exposes. The replacement HTML is kept only while
 * `cookie_wall_kill` is true and `cookie_html` survives `nonBlankOrNull`; otherwise the value is
 * null. A failed read is reported to Crashlytics and the previous value stays.
 */
package app.config

import app.firebase.FirebaseProvider
import app.util.nonBlankOrNull
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.remoteconfig.get
import dk.jp.common.JPLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.EmptyCoroutineContext

class CookieWallReplacementHandler(
    private val firebaseProvider: FirebaseProvider,
) {
    /**
     * Starts as null, so `currentValue` reads null until a fetch stores some HTML.
     */
    private val replacementFlow = MutableStateFlow<String?>(null)

    fun fetchReplacement() {
        // Returns at once and launches in a new scope that nothing cancels, so `currentValue` may
        // still hold the old value right after this call.
        CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Default) {
            try {
                val killPermissionWall = firebaseProvider.remoteConfig["cookie_wall_kill"].asBoolean()
                val replacementHtml = firebaseProvider.remoteConfig["cookie_html"].asString().nonBlankOrNull()

                // Example: a true kill flag with HTML set gives that HTML, while a false kill flag
                // gives null whatever `cookie_html` holds.
                val newValue = if (killPermissionWall) {
                    replacementHtml
                } else {
                    null
                }

                // If the value has changed, we emit update
                if (newValue != replacementFlow.value) {
                    replacementFlow.emit(newValue)
                }
            } catch (e: Exception) {
                // Any exception here, including one from reading Remote Config, is only logged,
                // and the stored value is left unchanged.
                JPLog.logCrash(
                    Firebase.crashlytics,
                    LogTags.cookieWallReplacement(),
                    e,
                    "Failed to fetch Cookie Wall Replacement: $e",
                )
            }
        }
    }

    /**
     * The current last fetched replacement value or `null` if no Replacement is active.
     */
    val currentValue: String?
        get() = replacementFlow.value
}
