package dk.jp.android.entities.capi.article

import android.os.Parcelable
import com.google.firebase.firestore.IgnoreExtraProperties
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * Title texts: default is the headline, kicker the short label before it.
 */
@Serializable
@IgnoreExtraProperties
@Parcelize
data class Titles(
    var default: String? = null,
    var kicker: String? = null,
) : Parcelable, java.io.Serializable
