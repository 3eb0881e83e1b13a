/*
 * Serializable holder whose nullable nativeAppBanners field wraps native banner configuration.
 */
package dk.jp.android.entities.frapi.frontpage.banners

import kotlinx.serialization.Serializable

@Serializable
data class App(var nativeAppBanners: NativeAppBanners?)
