package dk.jp.android.entities.capi.article

import android.os.Parcelable
import com.google.firebase.firestore.IgnoreExtraProperties
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * A quote box, placed in the body by its id.
 */
@Serializable
@IgnoreExtraProperties
@Parcelize
data class QuoteBoxesItem(
    var id: Int? = null,
    var text: String? = null,
    var source: String? = null,
) : Parcelable, java.io.Serializable
