// Stand-in for the Usercentrics consent SDK (not served here): hosts the banner's view in its window.
package com.usercentrics.sdk.ui.banner

import android.app.Activity
import android.content.Context
import android.view.View
import com.usercentrics.sdk.ui.theme.Theme
import com.usercentrics.sdk.ui.util.ContextUtils

interface BannerLayout {
    val view: View
    fun setup()
    fun dismiss(onDismissed: () -> Unit)
}

class BannerLayoutImpl(
    private val context: Context,
    theme: Theme,
    private val statusBarColorOverride: Int?,
    private val container: BannerContainerView,
    private val dialogLayout: Boolean,
) : BannerLayout {

    override val view: View get() = container

    /** Pads the banner (more as a dialog), and colours the status bar when asked to. */
    @Suppress("DEPRECATION")
    override fun setup() {
        val padding = ((if (dialogLayout) 24 else 8) * context.resources.displayMetrics.density).toInt()
        container.setPadding(padding, padding, padding, padding)
        statusBarColorOverride?.let { color -> (ContextUtils.resolve(context) as? Activity)?.window?.statusBarColor = color }
    }

    override fun dismiss(onDismissed: () -> Unit) {
        container.hide()
        onDismissed()
    }
}
