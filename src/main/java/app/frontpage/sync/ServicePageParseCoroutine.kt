/*
 * Executes a service page request and, for an OK response, decodes the body into a ServicePage
 * using the JSON decoder held by a CacheHit cacheLookup, then stamps it with the fetch time.
 * Non-OK responses pass their status and error through with no data. Failures are logged and
 * become GENERAL_ERROR results, and the outcome is delivered by resuming cont.
 */
package app.frontpage.sync

import app.frontpage.sync.ReadingListRepository.RequestSpec
import app.serialization.CacheHit
import app.sync.FetchStatus
import dk.jp.android.entities.WhenSavedFromBFFInterface
import dk.jp.android.entities.capi.servicePage.ServicePage
import dk.jp.common.JPLog
import kotlinx.coroutines.CancellableContinuation
import kotlinx.serialization.decodeFromString
import okhttp3.HttpUrl
import okhttp3.Request

internal suspend fun ReadingListRepository.ServicePageParseCoroutine(
    rootUrl: HttpUrl?,
    request: Request.Builder,
    spec: RequestSpec,
    useCache: Boolean,
    cont: CancellableContinuation<FetchResult<ServicePage>>
) {

    val result = executeRequest(rootUrl,request, spec, useCache)

    val fetched = if(result.status == FetchStatus.OK) {
        try {
            // Taken before decoding so every stamped object gets the same fetch time.
            val ts = System.currentTimeMillis()
            val lookup = cacheLookup
            val json = result.data?.body
            val logTag = tag

            // Any cacheLookup other than CacheHit throws here, and the outer catch turns that into
            // GENERAL_ERROR.
            val decoder = when(lookup){
                is CacheHit -> {
                    lookup.json
                }
                else -> throw IllegalArgumentException().fillInStackTrace()
            }


            var serviceObj: ServicePage? = null
            try {
                // A null or blank body skips decoding, so the result is OK with null data.
                if(json != null && json.isNotBlank()){
                    serviceObj = decoder.decodeFromString<ServicePage>(json)
                }

            } catch (e: Exception) {
                // A decode failure is only logged; the result is still OK with null data.
                crashlytics?.let { it ->
                    rootUrl?.toString()?.let { url -> it.setCustomKey("url", url) }
                }

                JPLog.logCrash(
                    crashlytics,
                    logTag,
                    e,
                    ""
                )
            }

            val decoded = (serviceObj as? Any)
            when(decoded){
                is WhenSavedFromBFFInterface ->{
                    // Stamp the parsed data with the time it was fetched.
                    decoded.whenSavedFromBFF = ts
                }
                is Map<*,*> -> {
                    decoded.values.forEach { o: Any? ->
                        when(o){
                            is WhenSavedFromBFFInterface ->{
                                o.whenSavedFromBFF = ts
                            }
                        }
                    }
                }
            }
            FetchResult(FetchStatus.OK, serviceObj)

        }catch (e:Exception){
            crashlytics?.setCustomKey(
                "url",
                rootUrl.toString()
            )

            JPLog.logCrash(
                crashlytics,
                tag,
                e.fillInStackTrace()
            )
            FetchResult(FetchStatus.GENERAL_ERROR, null, e)
        }
    }else{
        FetchResult(result.status, null, result.error)
    }
    // Resumed with success even for errors, because failures travel inside FetchResult rather than
    // as exceptions.
    cont.resumeWith(Result.success(fetched))

}
