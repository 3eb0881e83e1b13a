/*
 * Models a banner header as either no image or a logo with optional alignment and height.
 */
package cmp

import com.usercentrics.sdk.SectionAlignment

sealed class HeaderImage {
    object NoHeaderImage : HeaderImage()
    data class LogoSettings(
        val image: BannerImage,
        val alignment: SectionAlignment? = null,
        val heightInDp: Float? = null
    ) : HeaderImage()
}
