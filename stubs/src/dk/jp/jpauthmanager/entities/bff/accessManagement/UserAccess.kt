// Stand-in for the publisher's auth library (dk.jp.jpauthmanager, not served here): the access flags in the
// backend's access-management answer, written from its callers.
package dk.jp.jpauthmanager.entities.bff.accessManagement

import kotlinx.serialization.Serializable

@Serializable
data class UserAccess(
    val hasAccess: Boolean = false,
    val hasAdFreeAccess: Boolean = false,
    val hasIPAccess: Boolean = false,
    val hasJPLokalAccess: Boolean = false,
    val hasGiftAccess: Boolean = false,
    val hasReadingListAccess: Boolean = false,
    val userSession: UserSession? = null,
)
