/*
 * Hands a map to the repository's frontpage sync; the cast does not check the entry types.
 */
package app.frontpage.sync

import dk.jp.android.entities.frapi.frontpage.Frontpage

internal class SaveMapEntriesContinuation(private val repo: ReadingListRepository) {
    suspend fun invokeWithMap(map: Map<*, *>) {
        @Suppress("UNCHECKED_CAST")
        repo.syncFrontpages(map as Map<String, Frontpage>)
    }
}
