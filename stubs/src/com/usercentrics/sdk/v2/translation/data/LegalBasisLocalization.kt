// Stand-in for the Usercentrics consent SDK (not served here): the names of the legal bases in one language.
package com.usercentrics.sdk.v2.translation.data

data class LegalBasisLocalization(val language: String, val data: Map<String, String>)
