@file:JvmName("ReadingListWithOffsetKt")

package dk.jp.android.entities.bff.readingList

// Ids of the saved articles, skipping articles without an id.
fun ReadingListWithOffset.getArticleIds(): Set<Int> {
    // toSet collapses duplicates, so an article saved twice yields one id.
    return readingListItems.mapNotNull { it.frapiArticle.id }.toSet()
}
