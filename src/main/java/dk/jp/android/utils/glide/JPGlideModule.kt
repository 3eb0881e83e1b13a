/*
 * Makes Glide fetch network images through the app's shared OkHttp client and lets it decode
 * InputStreams as SVG and turn them into PictureDrawable. Glide calls registerComponents while it
 * builds its registry, so these loaders and decoders apply to every image request.
 */
package dk.jp.android.utils.glide

import android.content.Context
import android.graphics.drawable.PictureDrawable

import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.module.AppGlideModule

import app.network.HttpClientHolder as HttpClientProvider

import imaging.SvgDecoder
import imaging.PictureDrawableTranscoder

import com.caverock.androidsvg.SVG

import java.io.InputStream

import com.bumptech.glide.load.model.GlideUrl

@GlideModule
class JPGlideModule : AppGlideModule() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // replace removes Glide's default GlideUrl-to-InputStream loader, so each URL load uses
        // the client returned by HttpClientProvider.okHttpClient() instead.
        registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(HttpClientProvider.okHttpClient()))
        // Both steps are needed for an InputStream to end as a PictureDrawable, with SVG as the
        // step between them.
        registry.register(SVG::class.java, PictureDrawable::class.java, PictureDrawableTranscoder()).append(InputStream::class.java, SVG::class.java, SvgDecoder())
    }
}
