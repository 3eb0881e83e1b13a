package dk.jp.android.entities.capi.article

import android.os.Parcelable
import com.google.firebase.firestore.IgnoreExtraProperties
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * The article's video; iPhoneUrl is the stream the app plays.
 */
@Serializable
@IgnoreExtraProperties
@Parcelize
data class Video(
    var iPhoneUrl: String? = null,
) : Parcelable, java.io.Serializable
