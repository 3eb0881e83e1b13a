package logging

import android.util.Log

/**
 * The audio analytics log; debug lines are written only when it was created enabled.
 */
class Logger private constructor(private val debugEnabled: Boolean) {

    fun debug(message: String) {
        if (debugEnabled) Log.d(TAG, message)
    }

    fun error(message: String) {
        Log.e(TAG, message)
    }

    companion object {
        private const val TAG = "AudioAnalytics"

        fun create(debugEnabled: Boolean): Logger = Logger(debugEnabled)
    }
}
