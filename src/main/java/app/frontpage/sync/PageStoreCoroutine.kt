package app.frontpage.sync

import dk.jp.android.entities.capi.servicePage.ServicePage

/**
 * Binds url so RetryRequestCoroutine can store a page with only the page itself.
 */
class PageStoreCoroutine(private val owner: ReadingListRepository, private val url: String) {
    suspend fun invokeWithPage(page: ServicePage) {
        owner.saveServicePage(page, url)
    }
}
