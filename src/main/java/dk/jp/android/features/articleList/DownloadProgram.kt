/*
 * Downloads an audio program as JSON over OkHttp and decodes it, returning null instead of
 * throwing on any failure. The nullable pair receiver is handed to the request helper as its two
 * arguments, and decoding uses the JSON instance of the app's cache lookup, which must be a
 * CacheHit. Each failure is logged to Crashlytics with the URL as a custom key.
 */
package dk.jp.android.features.articleList

import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.app.JpApplication
import dk.jp.android.entities.audio.jppolAudio.program.JPPolAudioProgram
import dk.jp.common.JPLog
import kotlinx.serialization.decodeFromString
import app.util.AppServices
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.closeQuietly
import app.network.HttpClientHolder
import app.network.RequestHelper
import app.serialization.CacheHit

internal suspend fun Pair<String, String>?.downloadProgram(httpUrl: HttpUrl): JPPolAudioProgram? {
    val cacheLookup = AppServices(JpApplication.context).service
    val crashlytics = Firebase.crashlytics
    var logicalCallResponse: Response? = null
    var program: JPPolAudioProgram? = null
    try {
        val request = RequestHelper.prepare(Request.Builder(), this?.first, this?.second)
            .url(httpUrl)
            .build()
        // execute() is the blocking OkHttp call; the suspend modifier does not move it off the
        // calling thread.
        val response = HttpClientHolder.okHttpClient().newCall(request).execute()
        logicalCallResponse = response

        val jsonString = response.body?.string()
        // A non-CacheHit lookup throws here, after the body has been read, and the outer catch
        // logs it and returns null.
        if (cacheLookup !is CacheHit) {
            throw IllegalArgumentException().fillInStackTrace()
        }
        val serializer = cacheLookup.json
        // A null or blank body leaves program null without logging anything.
        if (jsonString != null && jsonString.isNotBlank()) {
            try {
                program = serializer.decodeFromString<JPPolAudioProgram>(jsonString)
            } catch (exception: Exception) {
                crashlytics.setCustomKey("url", httpUrl.toString())
                JPLog.logCrash(crashlytics, "downloadClassAsync()", exception, "")
            }
        }
    } catch (exception: Exception) {
        crashlytics.setCustomKey("url", httpUrl.toString())
        JPLog.logCrash(
                crashlytics = crashlytics,
                tag = "downloadClassAsync",
                throwable = exception.fillInStackTrace(),
                message = "",
        )
    } finally {
        logicalCallResponse?.body?.closeQuietly()
        logicalCallResponse?.closeQuietly()
    }
    return program
}
