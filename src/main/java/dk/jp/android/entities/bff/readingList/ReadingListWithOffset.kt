/*
 * Serializable page of reading-list items with its current offset and a nullable next offset.
 */
package dk.jp.android.entities.bff.readingList

@kotlinx.serialization.Serializable
data class ReadingListWithOffset(
    val offsetCurrent: Int,
    val offsetNext: Int?,
    val readingListItems: List<ReadingListItem>,
)
