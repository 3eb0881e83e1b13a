package app.frontpage.sync

internal class SaveMapEntriesContinuation(private val repo: ReadingListRepository) {
    /**
     * Hands the whole map to the repository in one call.
     */
    suspend fun invokeWithMap(map: Map<*, *>) {
        repo.saveMapEntries(map)
    }
}
