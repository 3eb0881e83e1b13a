// Stand-in for the publisher's auth library (dk.jp.jpauthmanager, not served here): the backend's
// access-management answer, written from its callers.
package dk.jp.jpauthmanager.entities.bff.accessManagement

import kotlinx.serialization.Serializable

@Serializable
data class AccessManagementResponse(
    val userSessionLimit: Boolean = false,
    val userAccess: UserAccess? = null,
    val userInfo: UserInfo? = null,
)
