/*
 * Turns a Duration into localized minutes-and-seconds text. It falls back to the unknown-duration
 * string for infinite durations or when formatting throws.
 */
package app.util

import android.content.Context
import dk.jp.android.R
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.common.JPLog.Companion.logCrash
import kotlin.time.Duration

fun formatPodcastDuration(duration: Duration, context: Context): String {
    return if (duration.isInfinite()) {
        context.getString(R.string.podcast_duration_unknown)
    } else {
        val totalSeconds = duration.inWholeSeconds
        val minutes = totalSeconds / 60
        // Minutes are not capped at 60: 3725 seconds gives 62 minutes and 5 seconds.
        val seconds = totalSeconds - (minutes * 60)
        try {
            val durationString = context.getString(R.string.podcast_duration_format)
            String.format(durationString, minutes, seconds)
        }
        catch (e : Exception){
            // The exception is logged and swallowed, and the caller gets the unknown-duration text
            // instead.
            Firebase.crashlytics.logCrash("formatPodcastPositionFromTotalSeconds", e.fillInStackTrace())
            context.getString(R.string.podcast_duration_unknown)
        }
    }
}
