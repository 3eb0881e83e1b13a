package dk.jp.android.entities.capi.template

import com.google.firebase.firestore.IgnoreExtraProperties
import kotlinx.serialization.Serializable

/**
 * Pixel sizes as the template sends them, e.g. "320" and "50".
 */
@IgnoreExtraProperties
@Serializable
data class BannerSize(
    val width: String? = null,
    val height: String? = null,
)
