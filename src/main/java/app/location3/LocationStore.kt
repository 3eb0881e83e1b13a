/*
 * Holds the active Usercentrics location, filling it from the repository's current location or
 * else its last saved one, and persisting every valid update.
 */
package app.location3

import app.location2.LocationRepository
import com.usercentrics.sdk.v2.location.data.UsercentricsLocation

class LocationStore(
    private val locationRepository: LocationRepository
) :
    LocationResolver {

    /**
     * Returns false and leaves location unchanged when both sources are null or empty; a chosen
     * location is also saved back.
     */
    override fun resolveLocation(): Boolean {
        val locationToUse = locationRepository.getLocation()?.clientLocation
            .takeUnless { it.isInvalid() }
            ?: locationRepository.getLastLocation()?.clientLocation
                .takeUnless { it.isInvalid() }
            ?: return false


        updateLocation(locationToUse)

        return true
    }

    override var location = UsercentricsLocation()

    override fun updateLocation(location: UsercentricsLocation) {
        if (location.isInvalid()) {
            return
        }

        this.location = location

        locationRepository.saveLocation(location)
    }

    private fun UsercentricsLocation?.isInvalid(): Boolean =
        this == null || isEmpty()
}
