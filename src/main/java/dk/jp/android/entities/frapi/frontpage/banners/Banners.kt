/*
 * Deserialized banner section whose conversion yields null when app or nativeAppBanners is
 * missing.
 */
package dk.jp.android.entities.frapi.frontpage.banners

import dk.jp.android.features.bannerAds.BannerAds
import kotlinx.serialization.Serializable

@Serializable
data class Banners(val app: App?) {
    fun toBannerAds(): BannerAds? =
        app?.nativeAppBanners?.toBannerAds()
}
