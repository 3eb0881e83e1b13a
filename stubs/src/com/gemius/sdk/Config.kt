// Stand-in for the Gemius audience SDK's settings (not served here): keeps what the app sets;
// nothing is sent anywhere.
package com.gemius.sdk

import android.content.Context
import android.webkit.WebSettings

object Config {
    private var appInfo: Pair<String, String>? = null
    private var loggingEnabled = false
    private var userTrackingEnabled = false

    @JvmStatic fun setAppInfo(name: String, version: String) { appInfo = name to version }

    @JvmStatic fun setLoggingEnabled(enabled: Boolean) { loggingEnabled = enabled }

    @JvmStatic fun isLoggingEnabled(): Boolean = loggingEnabled

    @JvmStatic fun setUserTrackingEnabled(enabled: Boolean) { userTrackingEnabled = enabled }

    /** The stand-in keeps no cookies, so there is nothing to clear. */
    @JvmStatic fun clearTrackingCookies(context: Context) {}

    /** Answers with the system's default web view user agent. */
    @JvmStatic fun getSdkUserAgent(context: Context, callback: (String?) -> Unit) {
        callback(WebSettings.getDefaultUserAgent(context))
    }
}
