package dk.jp.android.entities.capi.article

import android.os.Parcelable
import com.google.firebase.firestore.IgnoreExtraProperties
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * A review placed in the body by its id; rating is the score as text, infoHtml the facts below it.
 */
@Serializable
@IgnoreExtraProperties
@Parcelize
data class ReviewBoxItem(
    var id: Int? = null,
    var ratingType: String? = null,
    var title: String? = null,
    var teaser: String? = null,
    var rating: String? = null,
    var infoHtml: String? = null,
) : Parcelable, java.io.Serializable
