package app.util

import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdView
import dk.jp.android.features.bannerAds.BannerAdSize

/**
 * Sizes must match in the set's iteration order. A failing adUnitId read counts as a mismatch.
 */
fun AdManagerAdView?.matchesAdConfig(chosenAdUnitId: String, googleAdSizes: Set<AdSize>): Boolean {
    return this != null && (try { this.adUnitId } catch (e: Exception) { null }) == chosenAdUnitId && this.adSizes.contentEquals(googleAdSizes.toTypedArray())
}

/**
 * The sizes no wider than layoutWidth (dp) as Google sizes, in list order.
 */
fun List<BannerAdSize>.toGoogleSizes(layoutWidth: Float): Set<AdSize> =
    filter { it.width <= layoutWidth }.mapTo(LinkedHashSet()) { AdSize(it.width, it.height) }
