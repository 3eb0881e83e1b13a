/*
 * Serializable banner entry mapped to a BannerAd, which toBannerAd builds only when the build flag
 * is enabled, the size list converts to non-null and at least one ad unit path is present.
 */
package dk.jp.android.entities.frapi.frontpage.banners

import dk.jp.android.features.bannerAds.BannerAd
import dk.jp.android.features.bannerAds.BannerAdSize
import kotlinx.serialization.Serializable
import dk.jp.android.BuildFlags

@Serializable
data class NativeAppBannerItem(
        val adUnitPath: String?,
        val noConsentAdUnitPath: String?,
        val sizes: List<NativeAppBannerSize>?
) {

    private val correctAdUnitId
        get() = adUnitPath

    private val correctNoConsentAdUnitId
        get() = noConsentAdUnitPath

    fun toBannerAd(): BannerAd? {
        if (!BuildFlags.nativeAppBannersEnabled) return null
        val bannerAdSizeList: List<BannerAdSize>? = sizes?.toBannerAdSizeList()
        // One null path is allowed: with adUnitPath null and noConsentAdUnitPath set, a BannerAd
        // is still built.
        return if (bannerAdSizeList != null && (correctAdUnitId != null || correctNoConsentAdUnitId != null))
            BannerAd(correctAdUnitId, correctNoConsentAdUnitId, bannerAdSizeList)
        else
            null
    }
}
