package dk.jp.android.entities.capi.article

import android.os.Parcelable
import com.google.firebase.firestore.IgnoreExtraProperties
import kotlinx.parcelize.Parcelize
import dk.jp.android.entities.capi.article.publishData.Author
import kotlinx.serialization.Serializable

/**
 * publishedTime is the CAPI time (yyyy-MM-dd'T'HH:mm:ss.SSSZ); publishedTimeFormatted is ready to show.
 */
@Serializable
@IgnoreExtraProperties
@Parcelize
data class PublishData(
    var publishedTime: String? = null,
    var publishedTimeFormatted: String? = null,
    var authors: List<Author>? = null,
) : Parcelable, java.io.Serializable
