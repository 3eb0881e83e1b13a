/*
 * Supplies a suspend callback that does nothing when invoked.
 */
package consent

class EmptySuspendLambda : suspend () -> Unit { override suspend fun invoke() { } }
