/*
 * Suspending no-op callable; invoking it always yields null without suspending.
 */
package app.frontpage.sync

internal class EmptyCoroutine {
    suspend operator fun invoke(): Any? = null
}
