/*
 * Keeps location data in a LocationCache as JSON. It wraps the data in a LocationDataResponse on
 * write and unwraps its data on read. The current location comes from the cache's stored value and
 * the last location from its injected value, and both pass through the same parser. When the cache
 * holds no string, the result is null.
 */
package app.location2

import ad.JsonParser
import ad.setupJsonDecoder
import com.usercentrics.sdk.v2.location.data.LocationData
import com.usercentrics.sdk.v2.location.data.LocationDataResponse
import com.usercentrics.sdk.v2.location.data.UsercentricsLocation
import app.location.LocationCache
import kotlinx.serialization.encodeToString

class LocationRepository2(private val locationCache: LocationCache, private val jsonParser: JsonParser) :
    LocationRepository {

    override fun getLocation(): LocationData? = locationCache.getLocation()?.let { parseLocation(it) }

    override fun getLastLocation(): LocationData? = locationCache.getInjectedLocation()?.let { parseLocation(it) }

    override fun saveLocation(location: UsercentricsLocation) {
        val locationDataResponse = LocationDataResponse(LocationData(location))
        // The saved JSON has the same wrapper shape that parseLocation expects when reading it
        // back.
        locationCache.setLocation(setupJsonDecoder().encodeToString(locationDataResponse))
    }

    /**
     * Decoding errors from a malformed stored string are not caught here and reach the caller of
     * getLocation or getLastLocation.
     */
    private fun parseLocation(data: String): LocationData =
        setupJsonDecoder().decodeFromString(LocationDataResponse.serializer(), data).data
}
