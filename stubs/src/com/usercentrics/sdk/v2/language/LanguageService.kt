// Stand-in for the Usercentrics consent SDK (not served here): picks the language and region from what is
// asked for, falling back to the device's locale.
package com.usercentrics.sdk.v2.language

import java.util.Locale

class LanguageService {
    private var language: String? = null
    private var location: String? = null

    fun load(country: String?, region: String?, language: String?) {
        val locale = Locale.getDefault()
        this.language = language ?: locale.language.takeIf { it.isNotEmpty() }
        val countryCode = country ?: locale.country.takeIf { it.isNotEmpty() }
        location = countryCode?.let { if (region.isNullOrEmpty()) it else "$it-$region" }
    }

    fun languageCode() = language

    fun location() = location
}
