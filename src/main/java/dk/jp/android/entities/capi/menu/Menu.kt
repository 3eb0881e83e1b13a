package dk.jp.android.entities.capi.menu

import dk.jp.android.entities.WhenSavedFromBFFInterface
import kotlinx.serialization.Serializable

/**
 * The drawer menu. Firestore's toObject needs the no-argument constructor the defaults give.
 */
@Serializable
data class Menu(
    var sections: List<SectionsItem>? = null,
) : WhenSavedFromBFFInterface {
    // Declared outside the constructor, so equality and copy() ignore it.
    override var whenSavedFromBFF: Long? = null

    /**
     * Ids of the front page sections at any depth, e.g. a top-level "frontpage" section and one
     * under a sub-menu give both ids.
     */
    val frontpageIds: Set<String>
        get() {
            fun collect(items: List<SectionsItem>?): List<String> = items.orEmpty().flatMap { item ->
                listOfNotNull(item.id?.takeIf { item.type == SectionsItem.TYPE_FRONTPAGE }) + collect(item.children)
            }
            return collect(sections).toSet()
        }
}
