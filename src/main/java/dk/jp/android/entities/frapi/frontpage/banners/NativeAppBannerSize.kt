package dk.jp.android.entities.frapi.frontpage.banners

import kotlinx.serialization.Serializable

/**
 * One banner size in pixels, e.g. 320 by 50.
 */
@Serializable
data class NativeAppBannerSize(
    val width: Int? = null,
    val height: Int? = null,
)
