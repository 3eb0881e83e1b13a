/*
 * Signs and uploads playback sessions. Each event's encoded form is concatenated and signed with
 * HMAC-SHA256 using a shared secret, then the events are posted. The HTTP outcome is mapped to a
 * SendResult.
 */
package app.analytics2

import analytics.AnalyticsEvent
import app.model.Environment
import app.model.PlaybackSession
import core.ExceptionMapper
import core.SendResult
import java.net.HttpURLConnection
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class SessionUploader(environment: Environment) {
    private val api = ApiClientFactory.createApi(environment)

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun computeSignature(sessions: List<AnalyticsEvent>, secret: String): String {
        // The strings are joined in list order with no separator, so reordering the events changes
        // the signature.
        val payload = sessions.joinToString("") { it.encoded() }
        // Kotlin's toByteArray uses UTF-8 for both the key and the payload.
        val keySpec = SecretKeySpec(secret.toByteArray(), "HmacSHA256")
        val mac = Mac.getInstance("HmacSHA256").apply { init(keySpec) }
        val digest = mac.doFinal(payload.toByteArray())
        return HexCodec.toHex(digest)
    }

    suspend fun sendSessions(sessions: List<PlaybackSession>, secret: String): SendResult =
        try {
            val events = sessions.map { it.event }
            val hash = computeSignature(events, secret)
            val response = api.postSession(hash, events)
            // Any 2xx code is success, and only 400 and 500 get their own results, so codes such
            // as 401 fall to Other. Thrown exceptions, signing failures included, go through
            // ExceptionMapper.
            when {
                response.isSuccessful -> SendResult.Success
                response.code() == HttpURLConnection.HTTP_BAD_REQUEST -> SendResult.BadRequest
                response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR -> SendResult.ServerError
                else -> SendResult.Other
            }
        } catch (e: Exception) {
            ExceptionMapper.map(e)
        }
}
