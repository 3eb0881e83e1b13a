package dk.jp.android.entities.capi.searchResults

import dk.jp.android.entities.WhenSavedFromBFFInterface
import dk.jp.android.entities.frapi.frontpage.article.FRAPIArticle
import kotlinx.serialization.Serializable

/**
 * One page of search hits. next is the encoded query of the following page ("/?query=...&offset=30&rows=30"),
 * null on the last page.
 */
@Serializable
data class SearchResults(
    val results: List<FRAPIArticle> = emptyList(),
    val totalResults: Int? = null,
    val next: String? = null,
) : WhenSavedFromBFFInterface {
    // Declared outside the constructor, so equality and copy() ignore it.
    override var whenSavedFromBFF: Long? = null
}
