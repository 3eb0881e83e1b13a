/*
 * Maps an appinvite service entry and keeps only its other_platform_oauth_client list.
 */
package dk.jp.common.entities.googleServices

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The list has no default, so decoding fails if the key is missing.
 */
@Serializable
internal data class AppinviteService(
    @SerialName("other_platform_oauth_client") val otherPlatformOauthClient: List<OtherPlatformOauthClient>,
)
