package app.sync

import com.google.firebase.FirebaseNetworkException
import dk.jp.android.features.articleList.ArticleListView
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class FrontpageRepository: FirebaseAuthHelperKtx() {

    private suspend fun syncData(
        key: String,
        owner: FrontpageRepository,
        method: ArticleLoader
    ): FetchStatus {
        return coroutineScope {
            // Turns the launched sync into one FetchStatus for the caller; each path below resumes
            // the continuation.
            suspendCancellableCoroutine { continuation ->
                launch(Dispatchers.IO) {
                    syncStarter(
                        key,
                        owner,
                        method,
                        continuation
                    )
                }
                // If the caller is cancelled before a result arrives, the method is still cleared
                // and the cause logged.
                continuation.invokeOnCancellation { cause ->
                    cause?.let {
                        JPLog.logCrash(owner.crashlytics, owner.tag, it.fillInStackTrace())
                    }
                    owner.clearSyncMethod(method)
                }
            }
        }

    }

    private suspend fun CoroutineScope.syncStarter(
        key: String,
        owner: FrontpageRepository,
        method: ArticleLoader,
        continuation: CancellableContinuation<FetchStatus> 
    ) {
        val groupName = ArticleListView.groupNameOf(key)
        val syncTrace = owner.startSyncTrace(method)
        syncTrace.start()
        val exceptionHandler: CoroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
            JPLog.logCrash(owner.crashlytics, owner.tag, throwable.fillInStackTrace(), "sync failed: ")
            syncTrace.stop()
            owner.clearSyncMethod(method)
            continuation.resume(FetchStatus.GENERAL_ERROR)
        }
        launch(exceptionHandler + Dispatchers.IO) {
            JPLog.logDebug("SYNC_DEBUG_LOG", "syncData($method, $key) check for connection.")
            // Loaders that need the network return NO_NET at once while offline, before any
            // priority claim or token request.
            if (method.requiresNetwork() && !NetworkConnectivityMonitor.isConnected) {
                owner.clearSyncMethod(method)
                syncTrace.putAttribute("SYNC_RESULT", FetchStatus.NO_NET.name)
                continuation.resume(FetchStatus.NO_NET)
                return@launch

            }

            // CancellationException is caught first because it is also an Exception; coroutine
            // cancellation therefore ends as TIMEOUT instead of propagating.
            val result = try {
                JPLog.logDebug("SYNC_DEBUG_LOG", "syncData($method, $key) initiated.")

                // Only a method that beats the current one proceeds; otherwise nothing is loaded
                // and IGNORED is returned.
                if (!owner.setSyncMethodIfHigher(method)) {
                    syncTrace.putAttribute("SYNC_RESULT", FetchStatus.IGNORED.name)
                    FetchStatus.IGNORED
                } else {
                    // A FirebaseNetworkException from the token request is reported as NO_NET.
                    owner.firebaseAuthHelper.getIdToken()

                    // This cleanup is not awaited, so the result below does not wait on it.
                    launch(Dispatchers.IO) {
                        removeExpiredEntries(method, owner)
                    }
                    JPLog.logDebug("SYNC_DEBUG_LOG", "syncData($method, $key) got Firebase ID token... and deleted expired data.")
                    // The value of this block becomes the sync result.
                    withContext(Dispatchers.IO) {
                        deleteExpiredData(method, key, owner, groupName, syncTrace)
                    }
                }
            } catch (tx: CancellationException) {
                // A cancellation during the sync is reported as a timeout.
                syncTrace.putAttribute("SYNC_RESULT", FetchStatus.TIMEOUT.name)
                val t = tx.fillInStackTrace()
                JPLog.logCrash(owner.crashlytics, owner.tag, t)

                FetchStatus.TIMEOUT
            } catch (tx: FirebaseNetworkException) {
                syncTrace.putAttribute("SYNC_RESULT", FetchStatus.NO_NET.name)
                val t = tx.fillInStackTrace()
                JPLog.logCrash(owner.crashlytics, owner.tag, t)

                FetchStatus.NO_NET
            } catch (t: Exception) {
                syncTrace.putAttribute("SYNC_RESULT", FetchStatus.GENERAL_ERROR.name)
                JPLog.logCrash(owner.crashlytics, owner.tag, t.fillInStackTrace())

                FetchStatus.GENERAL_ERROR
            } finally {
                // Runs for every outcome, including IGNORED, so the trace is stopped and the
                // method cleared once per attempt.
                JPLog.logDebug("SYNC_DEBUG_LOG", "syncData($method, $key) before syncTrace.stop().")
                syncTrace.stop()
                JPLog.logDebug(
                    "SYNC_DEBUG_LOG",
                    "syncData($method, $key) before removeCurrentlyPrioritizedSyncMethodIfLowerOrEqualPriority(method)."
                )
                owner.clearSyncMethod(method)
            }

            JPLog.logDebug("SYNC_DEBUG_LOG", "syncData($method, $key) done result: $result.")

            // Resumed after the finally block, so the method is already cleared when the caller
            // gets the result.
            continuation.resume(result)

        }



    }

    private suspend fun fetchResult(owner: FrontpageRepository) = coroutineScope {
        owner.getMenu2()
    }
}
