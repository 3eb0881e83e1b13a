/*
 * Common base for parcelable podcast episodes. Subclasses supply headline, date, duration, image
 * link and key, and formatDuration turns durationMillis into display text through
 * formatPodcastDuration.
 */
package dk.jp.android.features.mediaPlayer.podcast.entities

import android.content.Context
import android.os.Parcelable
import java.util.Date
import app.util.formatPodcastDuration
import kotlin.time.Duration.Companion.milliseconds

abstract class AbstractPodcastEpisode : Parcelable {

    abstract val headline: String
    abstract val publishDate: Date?
    abstract val durationMillis: Long
    abstract val imageLink: String
    abstract val episodeKey: String

    fun formatDuration(context: Context): String {
        return formatPodcastDuration(durationMillis.milliseconds, context)
    }
}
