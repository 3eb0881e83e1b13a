/*
 * Carries a user's consent decision: interaction, consents and controller id.
 */
package cmp

import com.usercentrics.sdk.UserInteraction

data class UsercentricsConsentUserResponse(
    val userInteraction: UserInteraction,
    val consents: List<*>,
    val controllerId: String
)
