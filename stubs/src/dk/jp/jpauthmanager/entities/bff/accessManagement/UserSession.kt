// Stand-in for the publisher's auth library (dk.jp.jpauthmanager, not served here): the watch session in the
// backend's access-management answer, written from its callers.
package dk.jp.jpauthmanager.entities.bff.accessManagement

import kotlinx.serialization.Serializable

@Serializable
data class UserSession(
    val deviceLimitReached: Boolean = false,
    val sessionId: String? = null,
)
