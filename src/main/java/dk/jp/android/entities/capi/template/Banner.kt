/*
 * Holds a banner's consented and unconsented ad unit ids and its size, and turns the size text
 * into an integer BannerAdSize.
 */
package dk.jp.android.entities.capi.template

import com.google.firebase.firestore.IgnoreExtraProperties
import dk.jp.android.features.bannerAds.BannerAdSize
import kotlinx.serialization.Serializable

@IgnoreExtraProperties
@Serializable
data class Banner(
    val gamConsentedId: String? = null,
    val gamUnConsentedId: String? = null,
    val size: BannerSize? = null,
) {
    val correctAdUnitId: String? get() = gamConsentedId
    val correctNoConsentAdUnitId: String? get() = gamUnConsentedId
    fun toBannerAdSize(): BannerAdSize? {
        return size?.let {
            // The whole function returns null if width or height is missing or not an integer, so
            // a width of "320" with a height of "abc" gives null.
            val width = size.width?.toIntOrNull() ?: return null
            val height = size.height?.toIntOrNull() ?: return null
            BannerAdSize(width, height)
        }
    }
}
