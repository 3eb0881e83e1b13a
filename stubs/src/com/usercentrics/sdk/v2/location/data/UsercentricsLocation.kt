// Stand-in for the Usercentrics consent SDK (not served here): where the user is, and the cached
// location payload (LocationDataResponse { data: LocationData { clientLocation } }) that the
// library copies app/location2 and app/location3 read and write.
package com.usercentrics.sdk.v2.location.data

import kotlinx.serialization.Serializable

@Serializable
data class UsercentricsLocation(val countryCode: String = "", val regionCode: String = "") {
    fun isEmpty(): Boolean = countryCode == "" && regionCode == ""
}

/** The SDK's class holds clientLocation only; language and region are for consent/location/LocationProvider. */
@Serializable
data class LocationData(
    val clientLocation: UsercentricsLocation = UsercentricsLocation(),
    val language: String = "",
    val region: String = "",
)

@Serializable
data class LocationDataResponse(val data: LocationData)
