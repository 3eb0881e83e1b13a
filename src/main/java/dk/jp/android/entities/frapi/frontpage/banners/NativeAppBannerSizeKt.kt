@file:JvmName("NativeAppBannerSizeKt")

package dk.jp.android.entities.frapi.frontpage.banners

import dk.jp.android.features.bannerAds.BannerAdSize

/**
 * Sizes missing a dimension are dropped; null when none is left.
 */
fun List<NativeAppBannerSize>.toBannerAdSizeList(): List<BannerAdSize>? =
    mapNotNull { size ->
        val width = size.width ?: return@mapNotNull null
        val height = size.height ?: return@mapNotNull null
        BannerAdSize(width, height)
    }.ifEmpty { null }
