// Stand-in for the Usercentrics consent SDK (not served here): context helpers of the banner.
package com.usercentrics.sdk.ui.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.widget.Toast

object ContextUtils {

    /** The activity behind a wrapped context, or the context itself. */
    fun resolve(context: Context): Context {
        var current: Context? = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return context
    }

    fun isInactive(context: Context): Boolean {
        val activity = resolve(context) as? Activity ?: return false
        return activity.isFinishing || activity.isDestroyed
    }

    fun showToast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    fun runOnMainThread(context: Context, action: () -> Unit) {
        if (Looper.myLooper() == context.mainLooper) action() else Handler(context.mainLooper).post(action)
    }
}
