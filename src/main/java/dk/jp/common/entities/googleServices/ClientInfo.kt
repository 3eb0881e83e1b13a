/*
 * Decodes a client info JSON object through kotlinx.serialization.
 */
package dk.jp.common.entities.googleServices

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Neither key has a default, so decoding fails unless both are present.
 */
@Serializable
internal data class ClientInfo(
    @SerialName("android_client_info")
    val androidClientInfo: AndroidClientInfo,
    @SerialName("mobilesdk_app_id")
    val mobilesdkAppId: String
)
