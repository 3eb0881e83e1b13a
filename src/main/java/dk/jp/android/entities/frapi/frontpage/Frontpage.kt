package dk.jp.android.entities.frapi.frontpage

import dk.jp.android.entities.WhenSavedFromBFFInterface
import kotlinx.serialization.Serializable

/**
 * One front page: its zones in display order.
 */
@Serializable
data class Frontpage(
    val title: String? = null,
    val metadata: FrontpageMetadata = FrontpageMetadata(),
    val zones: List<Zone> = emptyList(),
) : WhenSavedFromBFFInterface {
    // Declared outside the constructor, so equality and copy() ignore it.
    override var whenSavedFromBFF: Long? = null

    /**
     * Ids of every article in every zone; articles without an id are skipped.
     */
    val articleIds: Set<String>
        get() = zones.flatMap { it.frapiArticles.orEmpty() }.mapNotNull { it.id?.toString() }.toSet()

    fun containsNoArticles(): Boolean = zones.all { it.frapiArticles.isNullOrEmpty() }
}
