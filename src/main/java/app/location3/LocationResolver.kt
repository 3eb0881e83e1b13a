package app.location3

import com.usercentrics.sdk.v2.location.data.UsercentricsLocation

/** Holds the current location and picks it from storage. */
interface LocationResolver {
    var location: UsercentricsLocation

    /** False when no valid location could be found. */
    fun resolveLocation(): Boolean

    fun updateLocation(location: UsercentricsLocation)
}
