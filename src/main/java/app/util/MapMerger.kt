package app.util

object MapMerger {
    /** Both maps in one; where both hold a key, [second]'s value wins. Null only when both are. */
    fun <K, V> merge(first: Map<K, V>?, second: Map<K, V>?): Map<K, V>? =
        when {
            first == null -> second
            second == null -> first
            else -> first + second
        }
}
