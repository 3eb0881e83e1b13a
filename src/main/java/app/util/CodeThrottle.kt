package app.util

import flags.MutableFlagFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.EmptyCoroutineContext

data class CodeThrottle(
        /**
         * The maximum rate at which the callable block can be called in case of repeated
         * throttle() invocations.
         */
        val thresholdMillis: Long = 500L,
) {

    /**
     * The gate starts open, so the first throttle() call always runs its body.
     */
    private var gate = MutableFlagFactory.create(true)

    /**
     * Executes the [body] callable if it hasn't been executed recently, i.e. less than [thresholdMillis] ago.
     */
    fun throttle(body: suspend () -> Unit) {
        // Closes the gate; it is reopened once the threshold has passed
        if (gate.compareAndSet(true, false)) {
            // The gate reopens after thresholdMillis. Calls made before then are dropped, not
            // queued.
            CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Default) {
                delay(thresholdMillis)
                gate.set(true)
            }
            // The body starts right away on Main. Its own duration does not extend the closed
            // window.
            CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Main) {
                body()
            }
        }
    }
}
