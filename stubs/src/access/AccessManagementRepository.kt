// Stand-in for the publisher's auth library (not served here): its access-management client. The access
// service answers a signed-in user (read from the ID token's claims) with no access unless a test grants
// it, and a signed-out one with no user and no access.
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
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import dk.jp.jpauthmanager.entities.bff.accessManagement.UserAccess
import dk.jp.jpauthmanager.entities.bff.accessManagement.UserInfo
import java.util.Base64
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

    fun refresh(tokens: Tokens, forceRefresh: Boolean): AccessManagementResponseState {
        val claims = tokens.idToken?.split('.')?.getOrNull(1)
            ?.let { Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(it))).jsonObject }
        state.value = AccessManagementResponseState(
            if (claims == null) AccessManagementResponse()
            else AccessManagementResponse(
                userAccess = granted,
                userInfo = UserInfo(claims.text("email"), claims.text("name"), claims.text("sub")),
            )
        )
        return state.value
    }

    private fun JsonObject.text(name: String) = get(name)?.jsonPrimitive?.contentOrNull

    /** The JSON body of access-checked backend calls: the user's tokens and this device. */
    fun buildRequestBody(tokens: Tokens): RequestBody =
        Json.encodeToString(AccessRequest(tokens, deviceInformationInterface.getDeviceInformation()))
            .toRequestBody("application/json".toMediaType())

    companion object {
        @Volatile private var granted = UserAccess()

        /** What the access service grants a signed-in user from now on; only a test calls this. */
        fun grant(access: UserAccess) {
            granted = access
        }
    }

    @Serializable
    private data class AccessRequest(val tokens: Tokens, val deviceInformation: DeviceInformation)
}
