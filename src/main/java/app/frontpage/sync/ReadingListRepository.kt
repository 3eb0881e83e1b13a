package app.frontpage.sync

import appinfo.AppInfoProvider
import auth.FirebaseAuthHelper
import cache.CacheHit
import cache.CacheLookup
import com.google.firebase.crashlytics.FirebaseCrashlytics
import database.CacheDatabase
import database.CacheEntry
import dk.jp.android.entities.frapi.frontpage.Frontpage
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import kotlin.coroutines.resume
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.internal.closeQuietly
import app.sync.FetchStatus
import util.HttpClientHolder
import util.TopImageMapper
import util.addOptionalHeader

class ReadingListRepository(
    private val database: CacheDatabase,
    private val appInfoProvider: AppInfoProvider,
    private val authHelper: FirebaseAuthHelper,
    private val cacheLookup: CacheLookup,
    val crashlytics: FirebaseCrashlytics?,
) {
    private val TAG = javaClass.simpleName

    suspend fun syncFrontpages(frontpages: Map<String, Frontpage>) {
        coroutineScope {
            suspendCancellableCoroutine<Unit> { continuation ->
                launch(Dispatchers.IO) {
                    frontpages.filter {
                        !it.value.containsNoArticles()
                    }.mapNotNull { (key, value) ->
                        try {
                            // If cacheLookup is not a CacheHit, every entry throws here, is logged
                            // and dropped, and nothing is inserted.
                            val lookup = when (val decoder = cacheLookup) {
                                is CacheHit -> decoder
                                else -> throw IllegalArgumentException()
                            }
                            lookup
                                .utf8
                                .let { utf8 ->
                                    value?.let {
                                        // A frontpage that fails to encode is logged and left out;
                                        // the other entries are still stored.
                                        try {
                                            utf8.encodeToString(Frontpage.serializer(), it)
                                        } catch (e: Exception) {
                                            JPLog.logError(crashlytics, TAG, e, "")
                                            null
                                        }
                                    }
                                }
                                ?.let {
                                    CacheEntry(key, it)
                                }
                        } catch (e: Exception) {
                            JPLog.logError(crashlytics, TAG, e.fillInStackTrace(), "")
                            null
                        }
                    }.let {
                        // A null result from TopImageMapper skips the insert entirely.
                        TopImageMapper.map(it)
                    }?.toTypedArray()?.let { entries ->
                        try {
                            database
                                .dao()
                                .insertAll(*entries)
                        } catch (e: Exception) {
                            // An insert failure is only logged; the continuation below still
                            // resumes, so callers never see the error.
                            JPLog.logCrash(crashlytics, TAG, e.fillInStackTrace())
                        }
                    }
                    continuation.resume(Unit)
                }
                continuation.invokeOnCancellation {
                    if (null != it) {
                        JPLog.logCrash(crashlytics, TAG, it.fillInStackTrace())
                    }
                }
            }
        }
    }

    /**
     * code and body are null when the response has no body or no request was made.
     */
    data class ArticleJsonPayload(
        val code: Int?,
        val body: String?,
    )

    /**
     * method.name is passed as the HTTP method string; body may be null for methods that take
     * none.
     */
    data class RequestSpec(
        val method: HttpMethod,
        val body: RequestBody?,
    )


    private suspend fun request(
        isAuthRequired: Boolean,
        requestBuilder: Request.Builder,
        url: HttpUrl,
        requestSpec: RequestSpec,
    ): FetchResult = coroutineScope {
        suspendCancellableCoroutine<FetchResult> { continuation ->
            launch(Dispatchers.IO) {
                val info = appInfoProvider.getAppInfo()
                // Get the user's firebase authentication idToken
                val firestoreIdToken = if (isAuthRequired) {
                    authHelper.firestoreIdToken()
                } else null

                // Without a token no request is sent. The return is required so the continuation
                // is not resumed a second time below.
                if (isAuthRequired && firestoreIdToken == null) {
                    continuation.resume(
                        FetchResult(
                            FetchStatus.IGNORED,
                            null,
                            IllegalStateException("Unable to get firestore ID token")
                        )
                    )
                    return@launch
                }
                val request = requestBuilder.addOptionalHeader(
                    "firebaseIdToken",
                    firestoreIdToken
                ).addOptionalHeader(
                    "App-OS", info.os
                ).addOptionalHeader(
                    "App-Version", info.version
                ).addOptionalHeader(
                    "App-Build-Number", info.build
                ).url(
                    url
                ).method(
                    requestSpec.method.name,
                    requestSpec.body
                ).build()
                // Fetch the article URL:
                val call = HttpClientHolder.clientHc.newCall(request)
                // Declared outside the try so the finally block can close the response even after
                // a timeout or failure.
                var response: Response? = null
                val fetchResult = try {
                    val timeout = 20.seconds
                    // After 20 seconds the timeout cancels the inner wait and its
                    // TimeoutCancellationException reaches the outer catch, which reports
                    // GENERAL_ERROR; a slow server is never reported as NO_NET.
                    withTimeout(timeout) {
                        suspendCancellableCoroutine<FetchResult> { callContinuation ->
                            launch(Dispatchers.IO) {
                                // Any HTTP status counts as OK here, including 4xx and 5xx;
                                // callers must check ArticleJsonPayload.code. The body is read
                                // fully before the response is closed.
                                val result = try {
                                    response = call.execute()
                                    FetchResult(
                                        FetchStatus.OK,
                                        ArticleJsonPayload(
                                            response!!.code, response!!.body?.string()
                                        )
                                    )
                                } catch (e: Exception) {
                                    // The URL is set as a custom key before logging so the report
                                    // carries it.
                                    crashlytics?.apply {
                                        setCustomKey(
                                            "url",
                                            request.url.toString(),
                                        )
                                    }
                                    JPLog.logError(crashlytics, TAG, e.fillInStackTrace(), "")
                                    // Connectivity is checked at the moment of failure, so the
                                    // same exception can map to NO_NET or GENERAL_ERROR.
                                    val fetchStatus = if (!NetworkConnectivityMonitor.instance.isConnected) {
                                        FetchStatus.NO_NET
                                    } else {
                                        FetchStatus.GENERAL_ERROR
                                    }
                                    FetchResult(fetchStatus, null, e)
                                }
                                callContinuation.resume(result)
                            }
                            // Cancelling the OkHttp call makes the blocked execute() throw, so the
                            // worker launched above finishes instead of holding an IO thread.
                            callContinuation.invokeOnCancellation {
                                call.cancel()
                                if (null != it) {
                                    JPLog.logCrash(crashlytics, TAG, it.fillInStackTrace())
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    crashlytics?.apply {
                        setCustomKey(
                            "url",
                            request.url.toString(),
                        )
                    }
                    JPLog.logCrash(crashlytics, TAG, e.fillInStackTrace())
                    FetchResult(FetchStatus.GENERAL_ERROR, null, e)
                } finally {
                    // The body is closed before the response; closeQuietly ignores errors from
                    // either close.
                    response?.body?.also {
                        it.closeQuietly()
                    }
                    response?.also {
                        it.closeQuietly()
                    }
                }
                continuation.resume(fetchResult)
            }
            continuation.invokeOnCancellation {
                if (null != it) {
                    JPLog.logCrash(crashlytics, TAG, it.fillInStackTrace())
                }
            }
        }
    }

}
