/*
 * Holds the one required bundle_id string of an iOS info object.
 */
package dk.jp.common.entities.googleServices

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IosInfo(
    @SerialName("bundle_id")
    val bundleId: String
)
