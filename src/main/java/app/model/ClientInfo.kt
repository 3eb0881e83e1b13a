/*
 * Serializable client app identity, encoded under a fixed serial name that does not depend on the
 * Kotlin package.
 */
package app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.shortcut.audioanalytics.model.client.ClientInfo")
data class ClientInfo(
    val org: String,
    val brand: String,
    val client: String,
    val clientVersion: String,
)
