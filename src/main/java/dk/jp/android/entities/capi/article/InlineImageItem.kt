package dk.jp.android.entities.capi.article

import android.os.Parcelable
import com.google.firebase.firestore.IgnoreExtraProperties
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * An image placed in the body as inline-image://id.
 */
@Serializable
@IgnoreExtraProperties
@Parcelize
data class InlineImageItem(
    var id: String? = null,
    var imageCaption: String? = null,
    var small: ImageVersion? = null,
    var big: ImageVersion? = null,
) : Parcelable, java.io.Serializable
