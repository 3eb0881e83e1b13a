/*
 * Caches the legal-basis localization that the TranslationRepository returns for a language, so
 * the synchronous getter can serve it without fetching.
 */
package app.consent.legalbasis

import com.usercentrics.sdk.v2.translation.LegalBasisLocalizationProvider
import com.usercentrics.sdk.v2.translation.TranslationRepository
import com.usercentrics.sdk.v2.translation.data.LegalBasisLocalization

/**
 * Implementation of [LegalBasisLocalizationProvider] which fetches translations from [TranslationRepository]
 */
class TranslatedLegalBasisProvider constructor(
    private val translationRepository: TranslationRepository
) : LegalBasisLocalizationProvider {
    private var legalBasisLocalization: LegalBasisLocalization? = null

    /**
     * Null until fetchLegalBasisLocalization has completed; after that, it returns whatever the
     * latest fetch stored, whichever language was asked for.
     */
    override fun getLegalBasisLocalization() = legalBasisLocalization;

    /**
     * Uses [TranslationRepository] to fetch [legalBasisLocalization].
     */
    override suspend fun fetchLegalBasisLocalization(language: String) {
        legalBasisLocalization = translationRepository.fetchLocalization(language)
    }
}
