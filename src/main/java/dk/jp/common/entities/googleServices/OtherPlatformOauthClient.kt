/*
 * Describes an OAuth client entry with a nested IosInfo object; none of the three keys has a
 * default, so all are required.
 */
package dk.jp.common.entities.googleServices

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OtherPlatformOauthClient(
    @SerialName("client_id")
    val clientId: String,
    @SerialName("client_type")
    val clientType: Int,
    @SerialName("ios_info")
    val iosInfo: IosInfo
)
