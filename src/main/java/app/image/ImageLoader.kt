/*
 * Extension functions that load images into an ImageView through Glide, using GlideModels to turn
 * a URL string into a request model and hiding the view when there is no URL or no model.
 * loadImage adds a placeholder, a scale transform and a width override, and its listener may
 * schedule one more loadImage call on the main looper with retry set to false. It does this after
 * an OutOfMemoryError, or when the target's height-to-width ratio differs from the image's.
 * Because the reload passes retry as false, a chain of loads has at most one retry.
 * loadPartnerLogo and loadWithoutPlaceholder load with no placeholder, transform or retry, and
 * make the view visible on both success and failure.
 */
package app.image

import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import dk.jp.android.BuildFlags
import dk.jp.android.R.drawable as DrawableRes
import app.util.findArticleListActivity
import app.util.glideManager
import androidx.appcompat.content.res.AppCompatResources
import app.util.toHttpsUrl
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.common.JPLog
import kotlin.jvm.internal.Ref

/**
 * Adds a transform only when centerCrop is true: CENTER_CROP gives centerCrop(), and every other
 * scale type, including null, gives fitCenter(). When centerCrop is false, the builder is returned
 * as it is.
 */
fun RequestBuilder<Drawable>.applyScaleTransform(
    centerCrop: Boolean,
    scaleType: ImageView.ScaleType?,
): RequestBuilder<Drawable> {
    var builder = this
    if (centerCrop) {
        builder = when (scaleType) {
            ImageView.ScaleType.CENTER_CROP -> builder.centerCrop()
            else -> builder.fitCenter()
        }
    }
    return builder
}

fun ImageView.loadImage(
    url: String?,
    centerCrop: Boolean = true,
    placeholderRes: Int = DrawableRes.image_placeholder_default,
    retry: Boolean = true,
) {
    if (url == null) {
        visibility = View.GONE
        return
    }

    val model = GlideModels.parseModel(url)
    if (model == null) {
        visibility = View.GONE
        return
    }

    try {
        val placeholder = AppCompatResources.getDrawable(context, placeholderRes)
        val requestBuilder = GlideModels.buildRequest(glideManager, model)
            .applyScaleTransform(centerCrop, scaleType)
            .placeholder(placeholder)

        // Uses the laid-out width when the view has one, so the decoded bitmap is no wider than
        // the view; before layout the width is 0 and the original size is used. The height always
        // stays at the original size.
        val overrideWidth = if (width > 0) width else Target.SIZE_ORIGINAL

        requestBuilder
            .override(overrideWidth, Target.SIZE_ORIGINAL)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean,
                ): Boolean {
                    // Any failure that has no OutOfMemoryError root cause, that happens after a
                    // retry, or that occurs when no article list activity is found returns false,
                    // so Glide handles the failure in its normal way.
                    if (e != null) {
                        val activity = findArticleListActivity(context)
                        val mainLooper = activity?.mainLooper ?: return false
                        val outOfMemoryError = e.rootCauses.firstOrNull {
                            it is OutOfMemoryError
                        }
                        // Retry once after an OutOfMemoryError, reporting it first
                        if (outOfMemoryError != null && retry) {
                            val crashlytics = Firebase.crashlytics
                            JPLog.logDebug(
                                "ImageView.load",
                                "we got the OutOfMemoryError retrying, see the exception"
                            )
                            crashlytics.log("we got the OutOfMemoryError retrying, see the exception")
                            JPLog.logCrash(crashlytics, "ImageView.load", e)
                            Handler(mainLooper).postDelayed(
                                { retryLoad(this@loadImage, url, centerCrop, placeholderRes) },
                                200
                            )
                            // Returning true tells Glide that the failure is handled, so the
                            // target's own failure handling is skipped while the delayed reload is
                            // pending.
                            return true
                        }
                        return false
                    }
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean,
                ): Boolean {
                    val ratioChanged = Ref.BooleanRef()
                    val activity = findArticleListActivity(context)
                    val mainLooper = activity?.mainLooper
                    if (mainLooper != null && retry) {
                        // Computes height divided by width; for example, an 800x600 image gives
                        // 0.75.
                        val lastImageRatio = resource.intrinsicWidth.toDouble().let {
                            resource.intrinsicHeight / it
                        }
                        // A 400x300 target also gives 0.75, so nothing happens, but a 400x400
                        // target gives 1.0 and schedules a reload. ratioChanged is set before this
                        // method returns only if getSize calls back at once, which happens when
                        // the target already knows its size.
                        target?.getSize { width, height ->
                            lastImageRatio.retryOnRatioChange(
                                mainLooper,
                                ratioChanged,
                                this@loadImage,
                                url,
                                centerCrop,
                                placeholderRes,
                                width,
                                height
                            )
                        }
                    }
                    visibility = View.VISIBLE
                    // True means Glide does not put this resource on the target, because a reload
                    // has been scheduled.
                    return ratioChanged.element
                }
            })
            .into(this)
            .clearOnDetach()
    } catch (e: Exception) {
        // Failures while the request is being built, such as a failed placeholder lookup, are
        // logged, and the view is left in its current state.
        JPLog.logCrash(Firebase.crashlytics, "ImageView.load", e.fillInStackTrace())
    }
}

fun ImageView.loadPartnerLogo(url: String?) {
    // Does nothing when the URL is null or cannot be turned into an https URL, or when partner
    // logos are turned off.
    val httpsUrl = url?.toHttpsUrl() ?: return
    if (BuildFlags.partnerLogosDisabled) return

    // The check uses the raw URL, not the https form. When it matches, a bundled drawable is shown
    // without any network load.
    if (url == "https://partner.example/commonimg/articlePartnerLogos/partner_logo.png") {
        visibility = View.VISIBLE
        setImageResource(DrawableRes.crosspublished_finans)
    } else {
        loadWithoutPlaceholder(httpsUrl)
    }
}

fun ImageView.loadWithoutPlaceholder(url: String?) {
    if (url == null) {
        visibility = View.GONE
        return
    }

    val model = GlideModels.parseModel(url)
    if (model == null) {
        visibility = View.GONE
        return
    }

    try {
        GlideModels.buildRequest(glideManager, model)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean,
                ): Boolean {
                    // Makes the view visible even on failure, so it keeps whatever state Glide
                    // gives it on error.
                    visibility = View.VISIBLE
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean,
                ): Boolean {
                    visibility = View.VISIBLE
                    return false
                }
            })
            .into(this)
            .clearOnDetach()
    } catch (e: Exception) {
        JPLog.logCrash(Firebase.crashlytics, "ImageView.loadWithoutPlaceholder", e.fillInStackTrace())
    }
}

/**
 * Reached after an OutOfMemoryError with a 200 ms delay. Passing retry as false stops a second
 * retry.
 */
private fun retryLoad(
    imageView: ImageView,
    url: String,
    centerCrop: Boolean,
    placeholderRes: Int,
) {
    imageView.loadImage(
        url = url,
        centerCrop = centerCrop,
        placeholderRes = placeholderRes,
        retry = false,
    )
}

/**
 * Reached after a ratio change with a 50 ms delay. Passing retry as false means the reloaded image
 * is shown whatever its ratio is.
 */
private fun retryLoadNow(
    imageView: ImageView,
    url: String,
    centerCrop: Boolean,
    placeholderRes: Int,
) {
    imageView.loadImage(
        url = url,
        centerCrop = centerCrop,
        placeholderRes = placeholderRes,
        retry = false,
    )
}

// Reloads the image once when the target's height/width ratio differs from the image's.
private fun Double.retryOnRatioChange(
    mainLooper: Looper,
    ratioChanged: Ref.BooleanRef,
    imageView: ImageView,
    url: String,
    centerCrop: Boolean,
    placeholderRes: Int,
    width: Int,
    height: Int,
) {
    // Compares the two ratios for exact equality, so any difference in the doubles, however small,
    // causes a reload.
    if (this != height.toDouble() / width) {
        Handler(mainLooper).postDelayed(
            { retryLoadNow(imageView, url, centerCrop, placeholderRes) },
            50
        )
        ratioChanged.element = true
    }
}
