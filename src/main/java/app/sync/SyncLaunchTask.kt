/*
 * Starts a coroutine on the IO dispatcher that fetches remote config with a timeout, and returns
 * the launched Job so the caller can wait on or cancel it.
 */
package app.sync

import dk.jp.common.JPLog
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SyncLaunchTask(private val repo: MedWatchRepository) {
    /**
     * The scope comes from an empty context and has no parent job, so the attached handler
     * receives any uncaught exception from the fetch and logs it as a crash.
     */
    fun run(): Job =
        CoroutineScope(EmptyCoroutineContext).launch(
            object : CoroutineExceptionHandler,
                AbstractCoroutineContextElement(CoroutineExceptionHandler) {
                private fun handleException(ex: Throwable) {
                    JPLog.logCrash(repo.crashlytics, repo.tag, ex.fillInStackTrace())
                }

                /**
                 * Handles the given exception
                 *
                 * @param context the context in which the exception occurred
                 * @param exception the exception to handle
                 */
                override fun handleException(context: CoroutineContext, exception: Throwable) {
                    handleException(exception)
                }
            } + Dispatchers.IO
        ) {
            repo.fetchRemoteConfigData.fetchRemoteConfigWithTimeout()
        }
}
