/*
 * Declares the session upload endpoint, which posts analytics events as JSON with their signature
 * in an X-Hash header.
 */
package app.analytics2

import analytics.AnalyticsEvent
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface SessionApi {

    @POST("/v1/analytics/session")
    suspend fun postSession(
        @Header("X-Hash") hash: String,
        @Body sessions: List<AnalyticsEvent>
    ): Response<ResponseBody>
}
