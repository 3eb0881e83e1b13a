// Stand-in for Firebase Remote Config's value type (not served here): a key's active string, or
// the static defaults ("" / false) when the key has no value.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigValue internal constructor(private val value: String?) {
    fun asString(): String = value ?: ""

    /** As the library: "1, true, t, yes, y, on" are true, "0, false, f, no, n, off" and "" false. */
    fun asBoolean(): Boolean {
        val text = value ?: return false
        return when (text.lowercase()) {
            "1", "true", "t", "yes", "y", "on" -> true
            "0", "false", "f", "no", "n", "off", "" -> false
            else -> throw IllegalArgumentException("[Value: $text] cannot be converted to a boolean.")
        }
    }
}
