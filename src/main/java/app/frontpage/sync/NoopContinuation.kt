/*
 * Holds one suspending function that does no work and always returns null.
 */
package app.frontpage.sync

internal class NoopContinuation {
    suspend fun invokeUnit(): Any? {
        return null
    }
}
