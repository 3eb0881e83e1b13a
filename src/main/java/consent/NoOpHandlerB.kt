/*
 * Suspend callback that does nothing; HandleErrorBlock uses it on error.
 */
package consent

object NoOpHandlerB {
    suspend fun runSuspend() {}
}
