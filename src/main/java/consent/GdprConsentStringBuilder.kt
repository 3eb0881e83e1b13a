/*
 * Builds a readable consent report by appending to the shared text in a fixed order: first six
 * saved consent flags, then the SDK's categories and services sorted by categorySlug, then the
 * current consents in the order they are returned. Each flag line has the form
 * "isGemiusCookiesEnabled(): false". Each list gets its header only when it has at least one
 * entry. The finished text resumes cont, so the suspended caller receives it, and a continuation
 * may be resumed only once.
 */
package consent

import com.usercentrics.sdk.Usercentrics
import dk.jp.common.JPLog
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

fun buildGdprConsentString(
    cont: Continuation<String>,
    consentsFormatted: Ref.ObjectRef<String>,
    consent: UsercentricsConsentManagement
) {
    val usercentrics = Usercentrics.instance

    // The header is appended after whatever consentsFormatted already holds, with a blank line
    // before it.
    consentsFormatted.element += "\n" + "\n" + "Consent status:"

    // Ads
    val isConsentDependentBannerAdsEnabled = consent.isConsentDependentBannerAdsEnabled()
    // Each flag comes from the consent manager's saved preference, not from the SDK, so it shows
    // the state of the last save.
    consentsFormatted.element += "\n" + "isConsentDependentBannerAdsEnabled()" + ": " + isConsentDependentBannerAdsEnabled

    // YouTube
    val isExternalWebContentEnabled = consent.isExternalWebContentEnabled()
    consentsFormatted.element += "\n" + "isExternalWebContentEnabled()" + ": " + isExternalWebContentEnabled

    // Gemius
    val isGemiusCookiesEnabled = consent.isGemiusCookiesEnabled()
    consentsFormatted.element += "\n" + "isGemiusCookiesEnabled()" + ": " + isGemiusCookiesEnabled

    // Firebase Analytics
    val isFirebaseAnalyticsEnabled = consent.isFirebaseAnalyticsEnabled()
    consentsFormatted.element += "\n" + "isFirebaseAnalyticsEnabled()" + ": " + isFirebaseAnalyticsEnabled

    // Firebase Performance
    val isFirebasePerformanceEnabled = consent.isFirebasePerformanceEnabled()
    consentsFormatted.element += "\n" + "isFirebasePerformanceEnabled()" + ": " + isFirebasePerformanceEnabled

    // Snowplow
    val isSendingTrackingInfoToSnowplowEnabled = consent.isSendingTrackingInfoToSnowplowEnabled()
    consentsFormatted.element += "\n" + "isSendingTrackingInfoToSnowplowEnabled()" + ": " + isSendingTrackingInfoToSnowplowEnabled

    // getCMPData() is read separately for categories and services. Sorting puts null slugs first,
    // so slugs b, null, a are listed as null, a, b.
    usercentrics.getCMPData().categories
        .sortedWith(CategorySlugComparator())
        .forEachIndexed { index, category ->
            if (index == 0) {
                consentsFormatted.element += "\n" + "\n" + "CMP Categories:"
            }
            consentsFormatted.element += "\n" +
                    "categorySlug=" + category.categorySlug +
                    ", description=" + category.description +
                    ", isEssential=" + category.isEssential +
                    ", label=" + category.label
        }
    // Same pattern, ordered by categorySlug; no header when the list is empty.
    usercentrics.getCMPData().services
        .sortedWith(ServiceCategorySlugComparator())
        .forEachIndexed { index, service ->
            if (index == 0) {
                consentsFormatted.element += "\n" + "\n" + "CMP Services:"
            }
            consentsFormatted.element += "\n" +
                    "categorySlug=" + service.categorySlug +
                    ", templateId=" + service.templateId +
                    ", subConsents=" + service.subConsents +
                    ", adminSettingsId=" + service.adminSettingsId +
                    ", dataProcessor=" + service.dataProcessor +
                    " ..."
        }
    // Listed in the order getConsents() returns, unsorted; no header when empty.
    usercentrics.getConsents()
        .forEachIndexed { index, state ->
            if (index == 0) {
                consentsFormatted.element += "\n" + "\n" + "Consents:"
            }
            consentsFormatted.element += "\n" +
                    "templateId=" + state.templateId +
                    ", status=" + state.status +
                    ", type=" + state.type +
                    ", dataProcessor=" + state.dataProcessor +
                    ", version=" + state.version
        }

    // The debug log is written only after the caller has been resumed with the text.
    cont.resume(consentsFormatted.element)
    JPLog.logDebug("UsercentricsConsentManagement", "getGDPRConsentString() done")
}
