/*
 * Suspend callback that does nothing; HandleErrorBlock uses it on ready.
 */
package consent

object NoOpHandlerA {
    suspend fun runSuspend() {}
}
