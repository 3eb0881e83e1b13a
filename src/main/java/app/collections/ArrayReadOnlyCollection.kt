package app.collections

/**
 * Keeps the array reference, so later writes to the array show through.
 */
internal class ArrayReadOnlyCollection<T> internal constructor ( private val values: Array<out T>, private val isVararg: Boolean) : Collection<T> {
    override val size: Int get() = values.size
    override fun isEmpty(): Boolean = values.isEmpty()
    override operator fun contains(element: T): Boolean = values.contains(element)
    /**
     * An empty elements collection yields true.
     */
    override fun containsAll(elements: Collection<T>): Boolean = elements.all { contains(it) }
    override fun iterator(): Iterator<T> = values.iterator()
    fun toArray(): Array<out Any?> = values.copyToArrayOfAny(isVararg)
}

/**
 * A vararg array that is already an Array<Any?> is returned as is; any other array is copied.
 */
private fun <T> Array<out T>.copyToArrayOfAny(isVarargs: Boolean): Array<out Any?> =
    if (isVarargs && this.javaClass == Array<Any?>::class.java) this
    else java.util.Arrays.copyOf(this, this.size, Array<Any?>::class.java)
