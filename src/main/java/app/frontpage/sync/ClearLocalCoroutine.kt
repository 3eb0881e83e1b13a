/*
 * Empties the reading-list table, then the reading-list item table.
 */
package app.frontpage.sync

internal class ClearLocalCoroutine(private val repository: ReadingListRepository) {
    suspend fun run() {
        repository.database.readingListDao().clear()
        repository.database.readingListItemDao().clear()
    }
}
