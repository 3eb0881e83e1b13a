// Stand-in for the Usercentrics consent SDK's internal key-value storage (not served here).
package storage

interface KeyValueStorage {
    fun getString(key: String, default: String?): String?

    fun putString(key: String, value: String)
}
