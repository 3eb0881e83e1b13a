/*
 * Clears a TextView's text selection by copying its text into a fresh SpannableString without the
 * selection and setting that as the text. Any exception is logged to Crashlytics instead of being
 * thrown.
 */
package app.util

import android.text.Selection
import android.text.SpannableString
import android.view.View
import android.widget.TextView
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.common.JPLog

/**
 * Removes any text selection from this TextView, keeping its text as spannable text.
 */
fun TextView.clearSelection() {
    if (visibility == View.GONE) {
        return
    }

    val TAG = "TextViewExtensions"
    // Hidden or empty views are skipped, and so is text with no selection, where the start is -1.
    if (text.isNullOrEmpty()) return
    try {
        val selectionStart = Selection.getSelectionStart(this.text)
        if (selectionStart != -1) {
            val spannableString = SpannableString(this.text)
            Selection.removeSelection(spannableString)
            setText(spannableString, TextView.BufferType.SPANNABLE)
        }
    } catch (e: Exception) {
        JPLog.logCrash(Firebase.crashlytics, TAG, e.fillInStackTrace())
    }
}
