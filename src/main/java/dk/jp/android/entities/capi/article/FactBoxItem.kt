package dk.jp.android.entities.capi.article

import android.os.Parcelable
import com.google.firebase.firestore.IgnoreExtraProperties
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * A fact box, placed in the body by its id; text is HTML.
 */
@Serializable
@IgnoreExtraProperties
@Parcelize
data class FactBoxItem(
    var id: Int? = null,
    var header: String? = null,
    var text: String? = null,
    var expand: Boolean? = false,
    var factBoxType: String? = null,
) : Parcelable, java.io.Serializable
