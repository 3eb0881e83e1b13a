// Stand-in for the Usercentrics consent SDK (not served here): resolves the user's language and region.
package com.usercentrics.sdk.v2.location

import com.usercentrics.sdk.v2.location.data.LocationData

interface LocationSource {
    suspend fun fetchLocation(country: String?, region: String?, language: String?): Result<LocationData>
}
