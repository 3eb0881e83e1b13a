package dk.jp.android.entities.capi.article

import android.os.Parcelable
import com.google.firebase.firestore.IgnoreExtraProperties
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * An embed placed in the body by its id; toolboxSource says which code field holds the embed.
 */
@Serializable
@IgnoreExtraProperties
@Parcelize
data class ToolBox(
    var id: Int? = null,
    var toolboxSource: String? = null,
    var otherToolsCode: String? = null,
    var facebookEmbedCode: String? = null,
    var watchEmbeddedCode: String? = null,
    var socialMediaEmbeddedCode: String? = null,
) : Parcelable, java.io.Serializable
