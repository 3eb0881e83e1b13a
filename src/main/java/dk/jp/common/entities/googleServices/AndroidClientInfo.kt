/*
 * Holds the package_name of a client, read with kotlinx.serialization.
 */
package dk.jp.common.entities.googleServices

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AndroidClientInfo(
    @SerialName("package_name") val packageName: String
)
