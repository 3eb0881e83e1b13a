// Stand-in for the Usercentrics consent SDK's internal storage keys (not served here).
package storage

enum class StorageKey(val key: String) {
    INJECTED_LOCATION("injected_location"),
    LOCATION_CACHE("location_cache"),
}
