package dk.jp.android.entities.capi.article

import android.os.Parcelable
import com.google.firebase.firestore.IgnoreExtraProperties
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * A top image in several sizes; primary marks the one to show first.
 */
@Serializable
@IgnoreExtraProperties
@Parcelize
data class TopImagesItem(
    var primary: Boolean = false,
    var imageCaption: String? = null,
    var small: ImageVersion? = null,
    var thumb: ImageVersion? = null,
    var big: ImageVersion? = null,
) : Parcelable, java.io.Serializable
