package app.frontpage.sync

import dk.jp.android.entities.frapi.frontpage.Frontpage

/**
 * Hands the map, if any, straight to syncFrontpages.
 */
internal suspend fun ReadingListRepository.collectMap(jsonMap: Map<*, *>?) {
    @Suppress("UNCHECKED_CAST")
    jsonMap?.let { syncFrontpages(it as Map<String, Frontpage>) }
}
