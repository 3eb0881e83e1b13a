/*
 * Suspend callback that does nothing; ErrorHandlingBlock uses it on error.
 */
package consent

object NoOpHandlerC {
    suspend fun runSuspend() {}
}
