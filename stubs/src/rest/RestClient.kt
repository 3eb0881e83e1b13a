// Stand-in for the Usercentrics consent SDK's internal HTTP client (not served here).
package rest

interface RestClient {
    suspend fun fetch(url: String, params: Map<String, Any>?): Any?
}
