package dk.jp.android.entities.capi.template

import com.google.firebase.firestore.IgnoreExtraProperties
import kotlinx.serialization.Serializable

/**
 * One element of a block; url points at its article, e.g. "/content/article/12345".
 */
@IgnoreExtraProperties
@Serializable
data class ElementsItem(
    var url: String? = null,
)
