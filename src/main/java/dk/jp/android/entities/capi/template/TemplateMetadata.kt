package dk.jp.android.entities.capi.template

import com.google.firebase.firestore.IgnoreExtraProperties
import kotlinx.serialization.Serializable

/**
 * color is hex without '#'.
 */
@IgnoreExtraProperties
@Serializable
data class TemplateMetadata(
    var color: String? = null,
    var sectionId: Int? = null,
)
