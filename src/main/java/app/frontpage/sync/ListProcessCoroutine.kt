package app.frontpage.sync

/**
 * Thin delegate that passes the list to processList.
 */
internal class ListProcessCoroutine(private val repository: ReadingListRepository) {
    suspend operator fun invoke(list: List<Any?>) {
        repository.processList(list)
    }
}
