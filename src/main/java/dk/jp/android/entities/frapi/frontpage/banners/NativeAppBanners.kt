package dk.jp.android.entities.frapi.frontpage.banners

import dk.jp.android.features.bannerAds.BannerAds
import kotlinx.serialization.Serializable

/**
 * A zone's banner for small screens and for large screens.
 */
@Serializable
data class NativeAppBanners(
    val smallScreen: NativeAppBannerItem? = null,
    val largeScreen: NativeAppBannerItem? = null,
) {
    /**
     * Null when neither screen size yields a banner.
     */
    fun toBannerAds(): BannerAds? {
        val small = smallScreen?.toBannerAd()
        val large = largeScreen?.toBannerAd()
        return if (small == null && large == null) null else BannerAds(small, large)
    }
}
