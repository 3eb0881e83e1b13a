package app.location2

import com.usercentrics.sdk.v2.location.data.LocationData
import com.usercentrics.sdk.v2.location.data.UsercentricsLocation

/** The stored location, decoded; null when none is stored. */
interface LocationRepository {
    fun getLocation(): LocationData?

    fun getLastLocation(): LocationData?

    fun saveLocation(location: UsercentricsLocation)
}
