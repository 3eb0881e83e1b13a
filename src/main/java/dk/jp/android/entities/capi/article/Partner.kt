package dk.jp.android.entities.capi.article

import android.os.Parcelable
import com.google.firebase.firestore.IgnoreExtraProperties
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * The partner an article is published with; the logo comes in two versions.
 */
@Serializable
@IgnoreExtraProperties
@Parcelize
data class Partner(
    var imageUrl: String? = null,
    var frontpageImageUrl: String? = null,
) : Parcelable, java.io.Serializable
