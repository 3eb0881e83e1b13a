package app.content.items

import okhttp3.HttpUrl

/**
 * Takes an already parsed HttpUrl, so parsing happens before construction.
 */
class UrlContentItem(
        val url: HttpUrl
) : ContentInterface {

    override val type = 16
}
