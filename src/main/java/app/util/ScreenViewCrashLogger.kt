/*
 * Invoked as a function, it sends a non-null throwable to the Crashlytics crash log under the
 * tracking tag and ignores null.
 */
package app.util

import app.config.LogTags
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.common.JPLog

object ScreenViewCrashLogger : (Throwable?) -> Unit {
    private fun logError(e: Throwable?) {
        e ?: return
        JPLog.logCrash(Firebase.crashlytics, LogTags.tracking(), e.fillInStackTrace())
    }

    override fun invoke(p1: Throwable?) {
        logError(p1)
    }
}
