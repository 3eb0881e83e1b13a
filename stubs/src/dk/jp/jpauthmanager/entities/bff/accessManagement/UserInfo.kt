// Stand-in for the publisher's auth library (dk.jp.jpauthmanager, not served here): the user in the
// backend's access-management answer, written from its callers.
package dk.jp.jpauthmanager.entities.bff.accessManagement

import kotlinx.serialization.Serializable

@Serializable
data class UserInfo(
    val emailAddress: String? = null,
    val nameOfUser: String? = null,
    val ssoId: String? = null,
)
