// Stand-in for the publisher's auth library (dk.jp.jpauthmanager, not served here): the user info stored on
// the device, written from its callers.
package dk.jp.jpauthmanager.entities.internal

import kotlinx.serialization.Serializable

@Serializable
data class UserInfo(
    val grantAccess: Boolean = false,
    val grantAccessLight: Boolean = false,
    val hasAdFreeAccess: Boolean = false,
    val hasGiftGrant: Boolean = false,
    val hasReadingListGrant: Boolean = false,
    val emailAddress: String? = null,
    val nameOfUser: String? = null,
    val ssoId: String? = null,
)
