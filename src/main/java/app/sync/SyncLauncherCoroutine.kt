/*
 * Runs one sync for a loader and reports the outcome by resuming a cancellable continuation with a
 * FetchStatus. Invoking it starts a performance trace, then launches a child on the default
 * dispatcher. That child checks connectivity, claims the repository's sync method slot and fetches
 * an ID token. It then starts an online sync task and, under a timeout, syncs menu, templates, job
 * list and articles. The try block's paths stop the trace, clear the sync method and resume the
 * continuation; exceptions escaping the launched coroutine go to a handler that does the same with
 * GENERAL_ERROR.
 */
package app.sync

import app.frontpage.sync.key
import com.google.firebase.FirebaseNetworkException
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume

class SyncLauncherCoroutine(
	private val repository: MedWatchRepository,
	private val loader: ArticleLoader,
	private val continuation: CancellableContinuation<FetchStatus>,
	private val templateId: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val trace = repository.startSyncTrace(loader)
        trace.start()

        // Handles only exceptions that escape the launched coroutine rather than being caught by
        // the try block below.
        val exceptionHandler = CoroutineExceptionHandler { _, exception ->
            JPLog.logCrash(repository.crashlytics, repository.tag, exception.fillInStackTrace(), message = "sync failed: ")
            trace.stop()
            repository.clearSyncMethod(loader)
            continuation.resume(FetchStatus.GENERAL_ERROR)
        }

        scope.launch(exceptionHandler + Dispatchers.Default) {
            JPLog.logDebug("SYNC_DEBUG_LOG", "syncData($loader, $templateId) check for connection.")

            // Loaders that need the network fail fast with NO_NET when offline, before any sync
            // method is claimed.
            if (loader.requiresNetwork() && !NetworkConnectivityMonitor.instance.isConnected()) {
                repository.clearSyncMethod(loader)
                val result = FetchStatus.NO_NET
                trace.putAttribute("SYNC_RESULT", result.name)
                trace.stop()
                continuation.resume(result)
                return@launch
            }

            // Default outcome, replaced by IGNORED, the timed sync result or a catch branch.
            var result = FetchStatus.GENERAL_ERROR
            try {
                JPLog.logDebug("SYNC_DEBUG_LOG", "syncData($loader, $templateId) initiated.")

                // Proceeds only if the repository accepts this loader's sync method; otherwise the
                // request ends as IGNORED.
                if (!repository.setSyncMethodIfHigher(loader)) {
                    result = FetchStatus.IGNORED
                    trace.putAttribute("SYNC_RESULT", result.name)
                } else {
                    // A FirebaseNetworkException from this call maps to NO_NET below.
                    repository.firebaseAuthHelper.getIdToken()

                    // Child of this coroutine on the IO dispatcher, running alongside the steps
                    // below and not awaited here.
                    launch(Dispatchers.IO) {
                        OnlineSyncTask(loader, repository).run()
                    }

                    JPLog.logDebug("SYNC_DEBUG_LOG", "syncData($loader, $templateId) got Firebase ID token... and deleted expired data.")

                    result = withContext(Dispatchers.IO) {
                        // Menu, template, job and article sync must all finish within timeout, or
                        // the resulting cancellation is caught below as TIMEOUT.
                        withTimeout(timeout) {
                            // Launch-time sync is skipped for the OFFLINE loader and when there is
                            // no connection; coroutineScope waits for any children it starts.
                            if (loader != ArticleLoader.OFFLINE && NetworkConnectivityMonitor.instance.isConnected()) {
                                coroutineScope {
                                    SyncLaunchTask(repository).run()
                                }
                            }

                            JPLog.logDebug("SYNC_DEBUG_LOG", "syncData($loader, $templateId) syncMenuWithFallback($loader) initiating.")
                            repository.syncMenuWithFallback(loader)
                            // Service pages and list templates are cached by key, and the article
                            // template is published as state.
                            val (servicePages, listTemplates, articleTemplate) = repository.syncTemplatesWithFallback(loader)
                            servicePages.forEach {
                                repository.servicePageCache[it.key] = it
                            }
                            listTemplates.forEach {
                                repository.articleListCache[it.key] = it
                            }

                            repository.templateState.value = articleTemplate
                            val jobs = repository.fetchSyncList(loader)
                            repository.jobAdsState.value = jobs

                            JPLog.logDebug("SYNC_DEBUG_LOG", "syncData($loader, $templateId) syncCommonArticlesWithFallback($loader) initiating.")
                            val syncResult = withContext(Dispatchers.IO) { SyncModeTask(repository, loader).run() }
                            // Completion work runs on the main dispatcher and finishes before the
                            // sync result leaves the timeout block.
                            withContext(Dispatchers.Main) {
                                SyncCompletionTask(trace, syncResult, repository, loader, templateId).run()
                            }
                            syncResult
                        }
                    }
                }
            } catch (exception: CancellationException) {
                // Any CancellationException, including one raised by withTimeout, is reported as
                // TIMEOUT.
                result = FetchStatus.TIMEOUT
                trace.putAttribute("SYNC_RESULT", result.name)
                JPLog.logCrash(repository.crashlytics, repository.tag, exception.fillInStackTrace())
            } catch (exception: FirebaseNetworkException) {
                result = FetchStatus.NO_NET
                trace.putAttribute("SYNC_RESULT", result.name)
                JPLog.logCrash(repository.crashlytics, repository.tag, exception.fillInStackTrace())
            } catch (exception: Exception) {
                result = FetchStatus.GENERAL_ERROR
                trace.putAttribute("SYNC_RESULT", result.name)
                JPLog.logCrash(repository.crashlytics, repository.tag, exception.fillInStackTrace())
            } finally {
                // Runs for every outcome of the try block, including IGNORED, so the trace is
                // closed and the sync method is cleared before resuming.
                trace.stop()
                repository.clearSyncMethod(loader)
            }

            JPLog.logDebug("SYNC_DEBUG_LOG", "syncData($loader, $templateId) done result: $result.")
            // The caller suspended on the continuation receives the final status here.
            continuation.resume(result)
        }
    }
}
