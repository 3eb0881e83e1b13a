package dk.jp.android.entities.capi.article

import android.os.Parcelable
import com.google.firebase.firestore.IgnoreExtraProperties
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * One size of an image.
 */
@Serializable
@IgnoreExtraProperties
@Parcelize
data class ImageVersion(
    var url: String? = null,
) : Parcelable, java.io.Serializable
