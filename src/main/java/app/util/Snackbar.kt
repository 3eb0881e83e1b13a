/*
 * Extensions that build and show Material snackbars for a SnackbarHost: showSnackbar passes its
 * text to createSnackbar, which makes a long snackbar on the host's layout, anchored to the host's
 * anchor view, and shows it. styleSnackbar separately recolours, pads and restyles an existing
 * snackbar.
 */
package app.util

import android.widget.Button
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import dk.jp.android.R
import app.ui.SnackbarHost
import com.google.android.material.R as MaterialR
import com.google.android.material.snackbar.Snackbar
import kotlin.math.roundToInt

fun Snackbar.styleSnackbar(
    actionColor: Int = ContextCompat.getColor(view.context, R.color.colorPrimary)
): Snackbar = apply {
    // Default text colour
    setTextColor(ContextCompat.getColor(view.context, R.color.whiteNoAlpha))

    // Background colour
    val statusMessageBgColor =
        ContextCompat.getColor(view.context, R.color.status_message_background_color)
    view.setBackgroundColor(statusMessageBgColor)

    // The action button may be absent; the safe call then skips its styling.
    val action = view.findViewById<Button>(MaterialR.id.snackbar_action)
    action?.run {
        // Set action button colour
        setBackgroundColor(actionColor)
        // Ten dp in pixels: at density 2.75 that is 27.5, rounded to 28.
        val padding = (this@styleSnackbar.context.resources.displayMetrics.density * 10f).roundToInt()
        setPadding(padding, 0, padding, 0)
    }

    val snackbarTextView = view.findViewById<TextView>(MaterialR.id.snackbar_text)
    snackbarTextView?.run {
        TextViewCompat.setTextAppearance(this, R.style.ArticleText)
        maxLines = 6
    }
}

fun SnackbarHost.createSnackbar(message: String, length: Int): Snackbar? {
    // With no layout no snackbar can be made, so null is returned and nothing is shown.
    val layout = layout() ?: return null
    val anchorView = anchorView()
    val snackBar = Snackbar
        .make(layout, message, length)
        .setAnchorView(anchorView)
    val snackView = snackBar.view
    val tv = snackView.findViewById<TextView>(MaterialR.id.snackbar_text)
    // Lets the message wrap onto more lines rather than one.
    tv.isSingleLine = false
    return snackBar
}

fun SnackbarHost.showSnackbar(@StringRes messageRes: Int, trackerSubject: String? = null) {
    val layout = layout() ?: return
    val message = layout.context.getString(messageRes)
    createSnackbar(message, Snackbar.LENGTH_LONG)?.show()
}

fun SnackbarHost.showSnackbar(text: String, trackerSubject: String? = null) {
    createSnackbar(text, Snackbar.LENGTH_LONG)?.show()
}
