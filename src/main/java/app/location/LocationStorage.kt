/*
 * Stores location strings in the key-value storage and returns null when a key has no value. The
 * injected location and the cached location use separate keys, and this class writes only the
 * cached one.
 */
package app.location

import storage.KeyValueStorage
import storage.StorageKey

class LocationStorage constructor(
    private val keyValueStorage: KeyValueStorage,
) : LocationCache {
    override fun getInjectedLocation(): String? {
        return keyValueStorage.getString(
            StorageKey.INJECTED_LOCATION.key,
            null
        )
    }

    override fun getLocation(): String? {
        return keyValueStorage.getString(
            StorageKey.LOCATION_CACHE.key,
            null
        )
    }

    override fun setLocation(location: String) {
        keyValueStorage.putString(
            StorageKey.LOCATION_CACHE.key,
            location
        )
    }
}
