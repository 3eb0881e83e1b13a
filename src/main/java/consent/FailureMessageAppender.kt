/*
 * Appends a blank line and "Failed to load Usercentrics: " plus the error message to the shared
 * text, then resumes cont with the whole text.
 */
package consent

import com.usercentrics.sdk.errors.UsercentricsError
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

class FailureMessageAppender(
    private val consentsFormatted: Ref.ObjectRef<String>,
    private val error: UsercentricsError,
    private val cont: Continuation<String>
) {
    suspend fun runSuspend() {
        consentsFormatted.element +=
            "\n" + "\n" + "Failed to load Usercentrics: " + error.message
        cont.resume(consentsFormatted.element)
    }
}
