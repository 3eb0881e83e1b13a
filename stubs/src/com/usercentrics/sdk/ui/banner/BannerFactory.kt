// Stand-in for the Usercentrics consent SDK (not served here): the dialog the banner is shown in.
package com.usercentrics.sdk.ui.banner

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.view.WindowCompat
import com.usercentrics.sdk.PopupPosition
import com.usercentrics.sdk.UsercentricsLayout

object BannerFactory {

    /** Builds and shows the dialog; back press or a tap outside asks for dismissal only when allowed. */
    fun createDialog(
        context: Context,
        view: View,
        enableBackPressToDismiss: Boolean,
        useDarkStatusBar: Boolean,
        isFullscreen: Boolean,
        onDismissRequested: () -> Unit,
    ): AlertDialog {
        val dialog = AlertDialog.Builder(context)
            .setView(view)
            .setCancelable(enableBackPressToDismiss)
            .setOnCancelListener { onDismissRequested() }
            .create()
        dialog.show()
        dialog.window?.let { window ->
            if (isFullscreen) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = !useDarkStatusBar
        }
        return dialog
    }
}

object BannerLayoutResolver {

    /** The settings' first-layer layout name as a layout; unknown names give a centred popup. */
    fun resolve(settingsLayout: String?): UsercentricsLayout = when (settingsLayout) {
        "DIALOG" -> UsercentricsLayout.Dialog
        "POPUP_BOTTOM" -> UsercentricsLayout.Layout(PopupPosition.BOTTOM)
        else -> UsercentricsLayout.Layout(PopupPosition.CENTER)
    }
}
