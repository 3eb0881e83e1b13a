package dk.jp.android.entities.capi.article.publishData

import android.os.Parcelable
import com.google.firebase.firestore.IgnoreExtraProperties
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * An author in an article's byline.
 */
@Serializable
@IgnoreExtraProperties
@Parcelize
data class Author(
    var fullName: String? = null,
    var title: String? = null,
) : Parcelable, java.io.Serializable
