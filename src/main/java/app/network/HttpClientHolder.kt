package app.network

import app.bff.BffHostProvider
import app.bff.BffHostProviderImpl
import okhttp3.OkHttpClient

/** The app's one OkHttp client. */
object HttpClientHolder {
    private val hosts: BffHostProvider = BffHostProviderImpl()

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            // Requests to the backend hosts go to the configured port, if one is set.
            .addInterceptor { chain ->
                val request = chain.request()
                val port = hosts.port
                if (port != null && (request.url.host == hosts.host || request.url.host == hosts.searchHost)) {
                    chain.proceed(request.newBuilder().url(request.url.newBuilder().port(port).build()).build())
                } else {
                    chain.proceed(request)
                }
            }
            .build()
    }

    fun okHttpClient(): OkHttpClient = client
}
