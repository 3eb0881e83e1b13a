// Stand-in for the Usercentrics consent SDK (not served here): the translations the SDK would download,
// here the ones it is given.
package com.usercentrics.sdk.v2.translation

import com.usercentrics.sdk.errors.UsercentricsException
import com.usercentrics.sdk.v2.translation.data.LegalBasisLocalization

class TranslationRepository(private val localizations: Map<String, LegalBasisLocalization>) {
    suspend fun fetchLocalization(language: String): LegalBasisLocalization =
        localizations[language] ?: throw UsercentricsException("No translations for $language")
}

interface LegalBasisLocalizationProvider {
    fun getLegalBasisLocalization(): LegalBasisLocalization?
    suspend fun fetchLegalBasisLocalization(language: String)
}
