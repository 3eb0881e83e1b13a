/*
 * Delivers a published value to subscribers: callbacks run at once if a value exists, or else wait
 * for the next non-null publish.
 */
package cmp

class PendingValue {
    private val callbacks: MutableList<((Any) -> Unit)?> = mutableListOf()

    @Volatile
    var value: Any? = null

    fun clearValue() {
        value = null
    }

    @Synchronized
    fun publish(newValue: Any?) {
        value = newValue
        notifyCallbacks()
    }

    private fun notifyCallbacks() {
        val latestValue = value ?: return
        // Callbacks are copied and cleared before running, so each queued callback runs exactly
        // once.
        val snapshot = callbacks.toList()
        callbacks.clear()
        snapshot.forEach { callback ->
            callback?.invoke(latestValue)
        }
    }

    @Synchronized
    fun subscribe(callback: (Any) -> Unit) {
        val currentValue = value
        if (currentValue != null) {
            callback.invoke(currentValue)
            return
        }

        callbacks.add(callback)
    }
}
