// Stand-in for the Usercentrics consent SDK (not served here): what isReady() hands over.
package com.usercentrics.sdk

/** shouldCollectConsent stays true until the user has answered the banner once. */
data class UsercentricsReadyStatus(
    val shouldCollectConsent: Boolean,
    val consents: List<UsercentricsServiceConsent>,
)
