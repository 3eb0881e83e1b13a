/*
 * Serializable record pairing a saved article with the time it was saved, in epoch milliseconds.
 */
package dk.jp.android.entities.bff.readingList

import dk.jp.android.entities.frapi.frontpage.article.FRAPIArticle

@kotlinx.serialization.Serializable
data class ReadingListItem(
    val frapiArticle: FRAPIArticle,
    val savedTimeInMillisecondsSinceEpoch: Long,
)
