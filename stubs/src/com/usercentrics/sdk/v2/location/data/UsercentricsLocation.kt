// Stand-in for the Usercentrics consent SDK (not served here): where the user is.
package com.usercentrics.sdk.v2.location.data

data class UsercentricsLocation(val countryCode: String, val regionCode: String)

data class LocationData(val language: String, val region: String)
