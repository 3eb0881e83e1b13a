/*
 * Defines a dated artwork source whose default loader fetches a URL through Glide as a 128x128
 * bitmap. The load runs on the IO dispatcher with a one-second timeout. Any flow error is logged
 * and replaced by the logo drawable. The result is null when there is no context, when the bitmap
 * is recycled or when an exception escapes.
 */
package podcast.artwork

import android.content.Context
import android.graphics.Bitmap
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap
import dk.jp.android.R
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.integration.ktx.ExperimentGlideFlows
import com.bumptech.glide.integration.ktx.GlideFlowInstant
import com.bumptech.glide.integration.ktx.Placeholder
import com.bumptech.glide.integration.ktx.Resource
import com.bumptech.glide.integration.ktx.Status
import com.bumptech.glide.integration.ktx.flow
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.common.JPLog
import java.util.Date
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.timeout

interface ArtworkSource {
    /** The publish date of the item the artwork belongs to; null when unknown. */
    val date: Date?

    suspend fun createPodcastEpisode(context: Context): Any?

    @OptIn(ExperimentGlideFlows::class)
    suspend fun loadArtwork(context: Context?, url: String?): Bitmap? = coroutineScope {
        // Glide.with needs a context, so nothing is loaded without one.
        if (context == null) {
            return@coroutineScope null
        }

        // Inside coroutineScope, this is the CoroutineScope, so the tag names the scope's class.
        val tag = this::class.java.simpleName
        val crashlytics = Firebase.crashlytics
        try {
            val errorId = R.drawable.ic_logo_simple
            val request: RequestBuilder<Bitmap> =
                Glide.with(context).asBitmap().error(errorId).load(url)
                    .optionalCenterInside()
            // The Glide flow emits intermediate states, and timeout fails it if no value arrives
            // within one second.
            val flow: Flow<GlideFlowInstant<Bitmap>> =
                request.flow(128, 128).flowOn(Dispatchers.IO).timeout(1.toDuration(DurationUnit.SECONDS))
                    // On a load error or timeout, fall back to the logo drawable.
                    .catch { e: Throwable ->
                        JPLog.logCrash(crashlytics, tag, e)
                        emit(
                            Placeholder(
                                Status.FAILED,
                                ResourcesCompat.getDrawable(context.resources, errorId, context.theme)
                            )
                        )
                    }
            // Running states are skipped; the fallback Placeholder from catch is FAILED, so it
            // ends the wait too.
            val result = flow.first { r -> r.status == Status.SUCCEEDED || r.status == Status.FAILED }
            // A Resource holds the loaded bitmap, while a Placeholder's drawable, such as the
            // error logo, is drawn into a 128x128 bitmap.
            val bmp: Bitmap? = when (result) {
                is Resource -> result.resource
                is Placeholder -> result.placeholder?.toBitmap(128, 128)
            }
            // A recycled bitmap can no longer be drawn, so it is reported as null.
            if (bmp != null && bmp.isRecycled) null else bmp
        } catch (e: Exception) {
            // Exceptions outside the flow are logged with an empty message, and null is returned.
            JPLog.logCrash(crashlytics, tag, e, "")
            null
        }
    }
}
