/*
 * Each iterator() call builds a fresh iterator whose values are indexed from zero.
 */
package app.collections

internal class FactorySequence<out T>(private val iteratorFactory: () -> Iterator<T>) : Iterable<IndexedValue<T>> {
    override fun iterator(): Iterator<IndexedValue<T>> = IndexingIterator(iteratorFactory())
}
