// Stand-in for the publisher's auth library (not served here): its access-management client. The
// access service sits with the sign-in server, which is not rebuilt, so refresh keeps the last answer.
package access

import android.content.Context
import app.auth.config.OpenIdConnectAuthManagerConfiguration
import app.serialization.SerializationInterface
import auth.ConsentInfo
import dk.jp.jpauthmanager.entities.bff.accessManagement.AccessManagementResponse
import dk.jp.jpauthmanager.entities.bff.accessManagement.DeviceInformation
import dk.jp.jpauthmanager.entities.bff.accessManagement.Tokens
import dk.jp.jpauthmanager.entities.internal.AccessManagementResponseState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

@Suppress("UNUSED_PARAMETER")
class AccessManagementRepository(
    context: Context,
    serializationInterface: SerializationInterface,
    private val deviceInformationInterface: ConsentInfo,
    configuration: OpenIdConnectAuthManagerConfiguration,
    initialResponse: AccessManagementResponse,
) {
    private val state = MutableStateFlow(AccessManagementResponseState(initialResponse))
    val stateFlow: StateFlow<AccessManagementResponseState> = state

    fun refresh(tokens: Tokens, forceRefresh: Boolean): AccessManagementResponseState = state.value

    /** The JSON body of access-checked backend calls: the user's tokens and this device. */
    fun buildRequestBody(tokens: Tokens): RequestBody =
        Json.encodeToString(AccessRequest(tokens, deviceInformationInterface.getDeviceInformation()))
            .toRequestBody("application/json".toMediaType())

    @Serializable
    private data class AccessRequest(val tokens: Tokens, val deviceInformation: DeviceInformation)
}
