/*
 * Builds styled publication info for views and exposes view-bound helpers for coroutine scope,
 * Glide and detaching. `buildPublicationInfo` chains `appendStyledText`, which styles each piece
 * with its own text appearance and appends it to the running builder.
 */
package app.util

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.TextAppearanceSpan
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StyleRes
import androidx.fragment.app.findFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import dk.jp.android.features.shared.BaseFragment
import dk.jp.android.BuildFlags
import dk.jp.android.R
import kotlinx.coroutines.CoroutineScope

/**
 * Joins timestamp, locked indicator and update info in that order, each with its own style, with a
 * delimiter between the present parts. For example, timestamp, locked and update present gives
 * "timestamp · locked · update". Returns null when all three are absent or blank. The locked
 * indicator also needs `BuildFlags.showLockedIndicator`.
 */
fun View.buildPublicationInfo(
    timestampString: String?,
    updateInfoString: String?,
    isLocked: Boolean
): Spanned? {
    val timestamp = timestampString?.trim()?.nonBlankOrNull()
    val locked = if (isLocked && BuildFlags.showLockedIndicator) {
        resources.getString(R.string.locked_article_indicator_text)
    } else {
        null
    }
    val updateInfo = updateInfoString?.trim()?.nonBlankOrNull()
    val delimiter = resources.getString(R.string.publication_information_delimiter)

    if (timestamp == null && updateInfo == null && locked == null) {
        return null
    }

    var newSpannable: SpannableStringBuilder =
        (null as SpannableStringBuilder?).appendStyledText(view = this, timestamp ?: "", R.style.Timestamp)
    if (locked != null) {
        if (newSpannable.isNotEmpty()) {
            newSpannable =
                newSpannable.appendStyledText(this, delimiter, R.style.TimestampUpdateInfoDelimiter)
        }
        newSpannable = newSpannable.appendStyledText(this, locked, R.style.PublicationLockedArticleStyle)
    }
    if (updateInfo != null) {
        if (newSpannable.isNotEmpty()) {
            newSpannable =
                newSpannable.appendStyledText(this, delimiter, R.style.TimestampUpdateInfoDelimiter)
        }
        newSpannable = newSpannable.appendStyledText(this, updateInfo, R.style.UpdateInfo)
    }
    return newSpannable
}

/**
 * Styles all of `text` with a TextAppearanceSpan. If the receiver is non-null, the styled text is
 * appended to the receiver and the receiver is returned, mutated. If the receiver is null, a new
 * builder is returned.
 */
fun SpannableStringBuilder?.appendStyledText(
    view: View,
    text: String,
    @StyleRes styleId: Int
): SpannableStringBuilder {
    var builder = SpannableStringBuilder(text)
    val length = builder.length
    val span = TextAppearanceSpan(view.context, styleId)
    builder.setSpan(span, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    if (this != null) {
        builder = append(builder) ?: builder
    }
    return builder
}

val View.coroutineScope: CoroutineScope
get() = getLifecycleScope(context)

/**
 * Prefers a Glide manager tied to the enclosing BaseFragment. `findFragment` throws when the view
 * has none, and then the code falls back to the article list activity, or to the view itself when
 * that lookup returns null.
 */
val View.glideManager: RequestManager
get() = try {
    Glide.with(findFragment<BaseFragment>())
} catch (e: Exception) {
    with(findArticleListActivity(context)) {
        if (this != null) {
            Glide.with(this) ?: Glide.with(this@glideManager)
        } else {
            Glide.with(this@glideManager)
        }
    }
}

fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}
