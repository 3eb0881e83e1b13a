/*
 * Builds the Retrofit client for the session upload API from three parts. The OkHttp client
 * carries a logging interceptor and a header interceptor, with 90-second connect, read and write
 * timeouts. A lenient kotlinx JSON converter handles bodies, and the base URL comes from the given
 * environment.
 */
package app.analytics2

import android.util.Log
import app.model.Environment
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit

object ApiClientFactory {
    private fun logDebug(message: String) {
        Log.d("Analytics API", message)
    }

    @OptIn(ExperimentalSerializationApi::class)
    fun createApi(environment: Environment): SessionApi {
        val logging = HttpLoggingInterceptor(::logDebug)
            .setLevel(HttpLoggingInterceptor.Level.NONE)

        val client = OkHttpClient.Builder()
            .addInterceptor(logging)
            .addInterceptor(HeaderInterceptor())
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .connectTimeout(90, TimeUnit.SECONDS)
            .build()

        return Retrofit.Builder()
            .addConverterFactory(Json {
                // Unknown JSON keys are skipped, and invalid nulls or unknown enum values fall
                // back to property defaults. Null properties are left out when encoding.
                ignoreUnknownKeys = true
                isLenient = true
                explicitNulls = false
                coerceInputValues = true
            }.asConverterFactory("application/json".toMediaType()))
            .client(client)
            .baseUrl(Environment.baseUrl(environment))
            .build()
            .create(SessionApi::class.java)
    }

    class HeaderInterceptor : Interceptor {
        /**
         * The header call replaces rather than appends, so existing values of these three headers
         * on a request are overwritten.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val updated = request.newBuilder()
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("X-Origin", "MobileApp")
                .build()
            return chain.proceed(updated)
        }
    }
}
