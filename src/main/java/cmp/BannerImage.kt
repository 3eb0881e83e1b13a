/*
 * Represents a banner image as either a URL or an Android Drawable.
 */
package cmp

import android.graphics.drawable.Drawable

sealed class BannerImage {
    data class ImageUrl(val imageUrl: String) : cmp.BannerImage() {
        companion object {
            fun create(url: String?): BannerImage? {
                // Null, empty or whitespace-only URLs yield null instead of an ImageUrl.
                if (url.isNullOrBlank()) {
                    return null
                }
                return ImageUrl(url)
            }
        }
    }

    data class ImageDrawable(val drawable: Drawable) : cmp.BannerImage()
}
