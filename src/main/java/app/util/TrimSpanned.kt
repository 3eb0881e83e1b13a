package app.util

import android.text.SpannableStringBuilder
import android.text.Spanned
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.common.JPLog

/**
 * Trim leading and trailing whitespace from a [Spanned] while keeping all styling
 * spans intact. Whitespace in the *middle* of the content is untouched.
 *
 * `U+00A0` (NBSP) is treated as whitespace as well.
 *
 * If trimming fails, the failure is logged and the original [Spanned] is returned.
 */
fun Spanned.trimSpanned(): Spanned = try {
    // SpannableStringBuilder keeps spans with their text on delete, so styling on the kept
    // characters survives.
    var sb = SpannableStringBuilder(this)
    var s = 0
    val len = sb.length
    while (s < len && sb[s].isTrimmableWhitespace()) s++
    if (s == len) {
        // Entirely whitespace → empty.
        SpannableStringBuilder()
    } else {
        // Leading whitespace goes first, so the trailing scan uses the shortened length; e.g. "
        // ab " becomes "ab " then "ab".
        if (s > 0) sb = sb.delete(0, s)
        var e = sb.length
        while (e > 0 && sb[e - 1].isTrimmableWhitespace()) e--
        if (e < sb.length) sb = sb.delete(e, sb.length)
        sb
    }
} catch (ex: Exception) {
    JPLog.logCrash(
        Firebase.crashlytics,
        tag = "Spanned.trimSpanned()",
        throwable = ex.fillInStackTrace(),
        message = "failed to trim Spanned: ",
    )
    this
}

private fun Char.isTrimmableWhitespace(): Boolean =
    isWhitespace() || this == '\u00A0'
