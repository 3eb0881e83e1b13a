// Stand-in for the Usercentrics consent SDK (not served here): the banner's answer.
package com.usercentrics.sdk.ui

import com.usercentrics.sdk.UserInteraction
import com.usercentrics.sdk.UsercentricsServiceConsent

data class PredefinedUIResponse(
    val userInteraction: UserInteraction,
    val consents: List<UsercentricsServiceConsent>,
    val controllerId: String,
)
