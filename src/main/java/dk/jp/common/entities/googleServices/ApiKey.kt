/*
 * Maps one api_key entry and keeps only its current_key string.
 */
package dk.jp.common.entities.googleServices

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ApiKey(
    @SerialName("current_key") val currentKey: String
)
