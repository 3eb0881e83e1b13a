/*
 * Routes log calls to android.util.Log behind one switch, LogSettings.enabled. When the switch is
 * off, the debug, error, warning and info methods do nothing. logCrash goes the other way: with
 * logging on it writes a debug line to Logcat, and with it off it reports to Crashlytics, so a
 * crash goes to only one of them. A null tag falls back to "JPLog".
 */
package dk.jp.common

import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics

import config.LogSettings

class JPLog {
    companion object {
        /**
         * This is read once when the companion object is initialized, so later changes to
         * LogSettings.enabled are not seen here.
         */
        private val enableLogging = LogSettings.enabled
        private const val DEFAULT_TAG = "JPLog"

        fun logDebug(
            tag: String?,
            message: String,
            e: Throwable? = null
        ) {
            if (enableLogging) {
                // Without a throwable it uses the two-argument overload; the other methods pass e
                // straight through even when it is null.
                if (e != null) {
                    Log.d(tag ?: DEFAULT_TAG, message, e)
                } else {
                    Log.d(tag ?: DEFAULT_TAG, message)
                }
            }
        }

        fun logError(
            tag: String?,
            message: String,
            e: Throwable? = null
        ) {
            if (enableLogging) {
                Log.e(tag ?: DEFAULT_TAG, message, e)
            }
        }

        fun logWarning(
            tag: String?,
            message: String,
            e: Throwable? = null
        ) {
            if (enableLogging) {
                Log.w(tag ?: DEFAULT_TAG, message, e)
            }
        }

        fun logInfo(
            tag: String?,
            message: String,
            e: Throwable? = null
        ) {
            if (enableLogging) {
                /**
                 * Log.i is used to log INFO-level messages.
                 */
                Log.i(tag ?: DEFAULT_TAG, message, e)
            }
        }

        fun logCrash(
            crashlytics: FirebaseCrashlytics?,
            tag: String?,
            throwable: Throwable,
            message: String = ""
        ) {
            if (enableLogging) {
                // The text is the message plus a newline plus the throwable's message. With the
                // default empty message and a throwable message of "timeout", this logs
                // "\ntimeout". A null throwable message shows as "null".
                logDebug(tag, message + "\n" + throwable.message, throwable)
            } else {
                // With a null Crashlytics instance, nothing is recorded.
                crashlytics?.let {
                    // A blank message such as "" or "  " is not added as a breadcrumb, and only
                    // the exception is recorded.
                    if (!message.isBlank()) {
                        it.log(message)
                    }
                    it.recordException(throwable)
                }
            }
        }

        /**
         * The extension lets callers write crashlytics.logCrash(tag, t). On the JVM it has the
         * same parameter list as the function above, so it needs its own JvmName to avoid a
         * signature clash.
         */
        @JvmName("logCrashOn")
        fun FirebaseCrashlytics?.logCrash(tag: String?, throwable: Throwable, message: String = "") =
            logCrash(this, tag, throwable, message)

        fun logInfoTagged(
            tag: String?,
            message: String,
            e: Throwable? = null
        ) {
            if (enableLogging) {
                /**
                 * Log.i is used to log INFO-level messages.
                 */
                Log.i(tag ?: DEFAULT_TAG, message, e)
            }
        }
    }
}
