package app.collections

/**
 * Data class representing a value indexed with [index].
 *
 * @param index zero-based index of the value
 * @param value the value
 */
data class IndexedValue<out T>(val index: Int, val value: T)
