/*
 * Wraps an iterator and pairs each element with its zero-based position, throwing
 * ArithmeticException once the Int counter overflows.
 */
package app.collections

internal class IndexingIterator<out T>(private val iterator: Iterator<T>) : Iterator<IndexedValue<T>> {
    private var index = 0
    override fun next(): IndexedValue<T> {
        val current = index++
        // The Int counter turns negative once it overflows.
        if (current < 0) throwIndexOverflow()
        // The wrapped iterator advances only after the index check passes.
        return IndexedValue(current, iterator.next())
    }
    override fun hasNext(): Boolean = iterator.hasNext()
}

private fun throwIndexOverflow(): Nothing = throw ArithmeticException("Index overflow has happened.")
