/*
 * Suspending function that returns null straight away, without suspending.
 */
package app.frontpage.sync

internal suspend fun nullReturn(): Any? = null
