// Stand-in for the Usercentrics consent SDK (not served here): one service's consent.
package com.usercentrics.sdk

data class UsercentricsServiceConsent(
    val templateId: String,
    val status: Boolean,
    val dataProcessor: String,
    val type: UsercentricsConsentType?,
    val version: String,
)

/** EXPLICIT: the user chose; IMPLICIT: a default no one has answered for. */
enum class UsercentricsConsentType { EXPLICIT, IMPLICIT }
