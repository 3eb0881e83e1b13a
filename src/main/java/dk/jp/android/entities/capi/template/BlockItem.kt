package dk.jp.android.entities.capi.template

import com.google.firebase.firestore.IgnoreExtraProperties
import kotlinx.serialization.Serializable

/**
 * One block of a template; type is the raw block type, e.g. "articleList" or "banner".
 */
@IgnoreExtraProperties
@Serializable
data class BlockItem(
    var type: String? = null,
    var headerText: String? = null,
    var layout: String? = null,
    var elements: List<ElementsItem>? = null,
    var banners: List<Banner>? = null,
) {
    val blockType: BlockType
        get() = BlockType.fromType(type)
}
