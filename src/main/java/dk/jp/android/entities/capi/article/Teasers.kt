package dk.jp.android.entities.capi.article

import android.os.Parcelable
import com.google.firebase.firestore.IgnoreExtraProperties
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * Teaser texts: default for the article page, frontpage for lists.
 */
@Serializable
@IgnoreExtraProperties
@Parcelize
data class Teasers(
    var default: String? = null,
    var frontpage: String? = null,
) : Parcelable, java.io.Serializable
