package dk.jp.android.entities.capi.article

import android.os.Parcelable
import com.google.firebase.firestore.IgnoreExtraProperties
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * Section facts of an article; color is a hex string such as "#1a2b3c".
 */
@Serializable
@IgnoreExtraProperties
@Parcelize
data class ArticleMetadata(
    var sectionDisplayName: String? = null,
    var color: String? = null,
) : Parcelable, java.io.Serializable
