/*
 * Fetches a translations JSON file for one language through the REST client, with a URL built on
 * the network resolver's base URL.
 */
package datarequest

import network.NetworkResolver
import rest.RestClient

class TranslationsRemoteSource(
    private val restClient: RestClient,
    private val networkResolver: NetworkResolver,
) : DataRequester {

    override suspend fun request(
        language: String,
        params: Map<String, Any>?,
    ): Any? {
        val url = translationsUrl(language)
        return restClient.fetch(url, params)
    }

    /**
     * For "en" this yields baseUrl + "/translations/translations-en.json".
     */
    fun translationsUrl(language: String) =
        "${networkResolver.baseUrl}/translations/translations-$language.json"
}
