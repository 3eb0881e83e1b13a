/*
 * Builds a colored list title from an optional kicker followed by the title. Each part is tinted
 * with the hex color passed in or, when none is passed, a color read from the application context.
 * The colors become ForegroundColorSpans over the exact character ranges of the joined text. The
 * class is open and serializable and carries an optional tag.
 */
package dk.jp.android.features.articleList

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.Firebase
import dk.jp.android.app.JpApplication
import dk.jp.common.JPLog
import kotlinx.serialization.Serializable
import app.util.toRGBHexNumberOrNull
import dk.jp.android.R.color as ColorResources
import okhttp3.internal.toHexString

@Serializable
open class ArticleListContent(
    val tag: String? = null
) {
    fun getStyledTitle(
        kicker: CharSequence?,
        title: CharSequence?,
        kickerFontColorFallbackToPrimary: String?,
        titleFontColorFallbackToBlack: String?,
        markAsRead: Boolean = false
    ): Spanned {
        val trimmedTitle = (title?.trim() ?: "")
        // A blank kicker counts as absent, so neither a leading space nor a kicker span is added.
        val catName = kicker?.let { if (it.isBlank()) null else it.trim() }

        var kickerColor = kickerFontColorFallbackToPrimary
        // Only when no color is passed in, this falls back to dark gray for read items or the
        // primary color; a lookup failure is logged and leaves the color null, so that part gets
        // no span.
        if (kickerColor == null) {
            try {
                kickerColor = JpApplication.context.getColor(
                    if (markAsRead) android.R.color.darker_gray else ColorResources.colorPrimary
                ).toHexString()
            } catch (e: Exception) {
                JPLog.logCrash(Firebase.crashlytics, "ArticleListContent.getStyledTitle", e, "")
            }
        }

        var titleColor = titleFontColorFallbackToBlack
        if (titleColor == null) {
            try {
                titleColor = JpApplication.context.getColor(
                    if (markAsRead) android.R.color.darker_gray else ColorResources.black
                ).toHexString()
            } catch (e: Exception) {
                JPLog.logCrash(Firebase.crashlytics, "ArticleListContent.getStyledTitle", e, "")
            }
        }

        // Make sure there is a single space between categoryName and title
        val textToDisplay = catName?.let { "$it $trimmedTitle" } ?: trimmedTitle
        val spannable = SpannableStringBuilder(textToDisplay)
        if (catName != null) {
            val catNameLength = catName.length
            kickerColor?.let {
                // A color string that toRGBHexNumberOrNull cannot parse leaves the kicker
                // uncolored instead of failing.
                it.toRGBHexNumberOrNull()?.let {
                    spannable.setSpan(
                        ForegroundColorSpan(it.toInt()),
                        0,
                        catNameLength,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
        }

        // Example: kicker "Sport" and title "Goal" give "Sport Goal". The kicker span covers 0 to
        // 5, and the title span starts after the space at 6 and ends at 10.
        val startIndex = if (catName != null) catName.length + 1 else 0
        val endIndex = startIndex + trimmedTitle.length

        titleColor?.let {
            it.toRGBHexNumberOrNull()?.let {
                spannable.setSpan(
                    ForegroundColorSpan(it.toInt()),
                    startIndex,
                    endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        return spannable
    }
}
