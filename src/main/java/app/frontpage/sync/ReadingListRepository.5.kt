package app.frontpage.sync

import app.sync.ArticleLoader
import app.sync.FetchStatus
import com.google.gson.Gson
import dk.jp.android.entities.capi.template.ArticleTemplate
import dk.jp.common.JPLog
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.CacheControl
import okhttp3.HttpUrl
import okhttp3.Request

class ReadingListRepository {
    suspend fun getArticleTemplate(source: ArticleLoader): FetchResult = coroutineScope {
        suspendCancellableCoroutine { cont ->
            launch(Dispatchers.IO) {
                JPLog.logDebug("SYNC_DEBUG_LOG", "getArticleTemplate($source) initialising.")
                val result = when (source) {
                    // INITIAL and ONLINE always hit the network, bypassing the cache, and persist
                    // a successful template through saveTemplate.
                    ArticleLoader.INITIAL, ArticleLoader.ONLINE -> {
                        fetch<ArticleTemplate>(
                            HttpUrl.Builder().scheme("https").host(apiConfig().baseHost)
                                .addPathSegments("capi/articleTemplate")
                                .addQueryParameter("siteName", "medwatch").build(),
                            Request.Builder(),
                            useCache = false,
                            callback = { saveTemplate(it) }
                        )
                    }

                    ArticleLoader.OFFLINE -> {
                        loadOffline(database())
                    }

                    ArticleLoader.ONLINE_WITH_FALLBACK, ArticleLoader.AUTOMATIC -> {
                        // The online result is kept only when it carries data; otherwise its
                        // status and error are dropped and the offline result is returned instead.
                        getArticleTemplate(ArticleLoader.ONLINE)
                            .takeIf { it.data != null }
                            ?: getArticleTemplate(ArticleLoader.OFFLINE)
                    }

                    ArticleLoader.OFFLINE_WITH_FALLBACK -> {
                        // Mirrors the case above in reverse order: local data first, with the
                        // network used only when the offline load yields no data.
                        getArticleTemplate(ArticleLoader.OFFLINE)
                            .takeIf { it.data != null }
                            ?: getArticleTemplate(ArticleLoader.ONLINE)
                    }
                }
                JPLog.logDebug(
                    "SYNC_DEBUG_LOG",
                    "getArticleTemplate($source) syncResult: ${result.status}, result isNull: ${result.data == null}."
                )
                // The result is handed back from the IO child; coroutineScope also waits for that
                // child to finish before returning.
                cont.resume(result)
            }
            // Only cancellations with a cause are logged; a plain cancel passes a null cause and
            // is ignored.
            cont.invokeOnCancellation {
                it?.let {
                    JPLog.logCrash(
                        crashlytics(),
                        logTag(),
                        it.fillInStackTrace()
                    )
                }
            }
        }
    }

    // Passes fetched data to [callback]; when the fetch yields no data, [fetcher] supplies the result instead.
    private suspend inline fun <reified T : Any> fetch(
        url: HttpUrl,
        builder: Request.Builder,
        useCache: Boolean = false,
        spec: RequestSpec = RequestSpec(HttpMethod.GET, null),
        noinline callback: suspend (T) -> Unit = {},
        noinline fetcher: suspend () -> FetchResult? = { null }
    ): FetchResult = coroutineScope {
        suspendCancellableCoroutine { cont ->
            launch(Dispatchers.IO) {
                var output = fetch<T>(url, builder, useCache, spec)
                val output2 = output.data
                if (output2 != null) {
                    try {
                        // A failing callback is only logged, so the fetched data is still returned
                        // to the caller.
                        callback(output2 as T)
                    } catch (e: Exception) {
                        // The URL key is set before logging so the crash report carries it.
                        crashlytics()?.setCustomKey("url", url.toString())
                        JPLog.logCrash(
                            crashlytics(),
                            logTag(),
                            e.fillInStackTrace()
                        )
                    }
                } else {
                    output = try {
                        // A null from fetcher keeps the original failed output; a throwing fetcher
                        // turns it into GENERAL_ERROR.
                        fetcher() ?: output
                    } catch (e: Exception) {
                        crashlytics()?.setCustomKey("url", url.toString())
                        JPLog.logCrash(
                            crashlytics(),
                            logTag(),
                            e.fillInStackTrace()
                        )
                        FetchResult(FetchStatus.GENERAL_ERROR, null, e)
                    }
                }
                cont.resume(output)
            }
            cont.invokeOnCancellation {
                it?.let {
                    JPLog.logCrash(
                        crashlytics(),
                        logTag(),
                        it.fillInStackTrace()
                    )
                }
            }
        }
    }

    private suspend inline fun <reified T : Any> fetch(
        url: HttpUrl,
        builder: Request.Builder,
        useCache: Boolean = false,
        spec: RequestSpec = RequestSpec(HttpMethod.GET, null)
    ): FetchResult = coroutineScope {
        suspendCancellableCoroutine { cont ->
            launch(Dispatchers.IO) {
                val result = try {
                    val request = builder
                        .configure(spec)
                        .url(url)
                        .apply {
                            if (!useCache) {
                                // Without caching, FORCE_NETWORK makes the request skip any cached
                                // response.
                                cacheControl(CacheControl.FORCE_NETWORK)
                            }
                        }
                        .build()
                    // A missing body throws here and ends up as GENERAL_ERROR; Gson maps an empty
                    // body to null data rather than throwing.
                    val body = client().newCall(request).execute().body!!.string()
                    FetchResult(data = Gson().fromJson(body, T::class.java))
                } catch (e: Exception) {
                    crashlytics()?.setCustomKey("url", url.toString())
                    JPLog.logCrash(
                        crashlytics(),
                        logTag(),
                        e.fillInStackTrace()
                    )
                    FetchResult(FetchStatus.GENERAL_ERROR, null, e)
                }
                cont.resume(result)
            }
            cont.invokeOnCancellation {
                it?.let {
                    JPLog.logCrash(
                        crashlytics(),
                        logTag(),
                        it.fillInStackTrace()
                    )
                }
            }
        }
    }
}
