package webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/** The base of the app's web views. */
open class BaseWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : WebView(context, attrs, defStyleAttr)
