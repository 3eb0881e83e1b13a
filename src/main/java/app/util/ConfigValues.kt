package app.util

import androidx.annotation.VisibleForTesting
import java.util.concurrent.ConcurrentHashMap

/**
 * Values the build supplies by key (such as an SDK's identifier). This build supplies none, so a
 * key answers null until a value is set for it.
 */
object ConfigValues {
    private val values = ConcurrentHashMap<String, String>()

    fun getString(key: String): String? = values[key]

    @VisibleForTesting
    fun setString(key: String, value: String) {
        values[key] = value
    }
}
