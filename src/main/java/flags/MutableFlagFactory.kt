package flags

import java.util.concurrent.atomic.AtomicBoolean

/** A shared, thread-safe Boolean flag (get, set, compareAndSet). */
object MutableFlagFactory {
    fun create(initial: Boolean) = AtomicBoolean(initial)
}
