// Stand-in for the publisher's auth library (dk.jp.jpauthmanager, not served here): the access data that
// the auth manager publishes, written from its callers.
package dk.jp.jpauthmanager.entities.internal

data class UserAccessData(
    val waitingForAccessDataGettingUpdated: Boolean,
    val isLoggedIn: Boolean,
    val grantAccess: Boolean,
    val grantAccessLight: Boolean,
    val nameOfUser: String?,
    val emailOfUser: String?,
    val hasAdFreeAccess: Boolean,
    val hasDeviceLimitBeenReached: Boolean,
    val hasIPAccess: Boolean,
    val hasReadingListAccess: Boolean,
    val hasGiftAccess: Boolean,
    val ssoId: String?,
)
