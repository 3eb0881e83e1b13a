package app.image

import android.graphics.drawable.Drawable
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.model.GlideUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Turns an image URL into the model Glide loads, and starts the request for it. */
object GlideModels {

    /** A blank URL or one that is not http(s) gives null. */
    fun parseModel(url: String): Any? =
        url.trim().toHttpUrlOrNull()?.let { GlideUrl(it.toUrl()) }

    fun buildRequest(requestManager: RequestManager, model: Any): RequestBuilder<Drawable> =
        requestManager.load(model)
}
