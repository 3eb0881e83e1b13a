/*
 * Maps one client entry by its JSON keys: an api_key list, a client_info object and an
 * oauth_client list.
 */
package dk.jp.common.entities.googleServices

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * None of the properties has a default, so all three keys must be present for decoding to succeed.
 */
@Serializable
internal data class Client(
    @SerialName("api_key") val apiKey: List<ApiKey>,
    @SerialName("client_info") val clientInfo: ClientInfo,
    @SerialName("oauth_client") val oauthClient: List<OauthClient>
)
