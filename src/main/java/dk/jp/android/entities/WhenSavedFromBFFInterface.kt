package dk.jp.android.entities

/**
 * Backend results are stamped with the time they were received, in epoch milliseconds.
 */
interface WhenSavedFromBFFInterface {
    var whenSavedFromBFF: Long?

    /**
     * True when [other] is missing or unstamped, or was received before this one. An unstamped
     * value is never newer than a stamped one.
     */
    fun isNewerThan(other: WhenSavedFromBFFInterface?): Boolean {
        val otherSaved = other?.whenSavedFromBFF ?: return true
        val saved = whenSavedFromBFF ?: return false
        return saved > otherSaved
    }
}
