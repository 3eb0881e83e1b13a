package app.sync

import dk.jp.android.entities.capi.servicePage.ServicePage
import dk.jp.common.JPLog
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Logs an uncaught failure for [pageKey] and resumes the waiting caller with null, so a failed load
 * looks the same as a missing page.
 */
class ServicePageExceptionHandler(
    private val repo: MedWatchRepository,
    private val pageKey: String,
    private val continuation: CancellableContinuation<ServicePage?>
) : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        val message = "getServicePage(${pageKey}) failed: "
        JPLog.logCrash(repo.crashlytics, repo.tag, exception.fillInStackTrace(), message)
        continuation.resume(null)
    }
}
