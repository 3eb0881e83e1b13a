package app.frontpage.sync

/**
 * Hands the map, possibly null, straight to saveMap.
 */
internal suspend fun ReadingListRepository.collectMap(jsonMap: Map<*, *>?) {
    saveMap(jsonMap)
}
