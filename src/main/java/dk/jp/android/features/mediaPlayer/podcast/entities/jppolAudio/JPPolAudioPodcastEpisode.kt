/*
 * Holds one podcast episode and maps its own fields onto the AbstractPodcastEpisode properties,
 * converting the duration from seconds to milliseconds. It travels between Android components as a
 * Parcelable, so writeToParcel and CREATOR.createFromParcel must handle the same fields in the
 * same order.
 */
package dk.jp.android.features.mediaPlayer.podcast.entities.jppolAudio

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import dk.jp.android.features.mediaPlayer.podcast.entities.AbstractPodcastEpisode
import java.util.Date
import kotlin.time.DurationUnit
import kotlin.time.toDuration

data class JPPolAudioPodcastEpisode(
        val episodeId: String,
        val title: String,
        val description: String?,
        val date: Date?,
        val showId: String,
        val imageUrl: String,
        val image: Bitmap?,
        val duration: Double // in seconds
) : AbstractPodcastEpisode(), Parcelable {
    override val headline: String = title
    override val publishDate: Date? = date
    /**
     * Fractions below a millisecond are truncated, so 12.3456 seconds becomes 12345 ms.
     */
    override val durationMillis: Long = duration.toDuration(DurationUnit.SECONDS).inWholeMilliseconds
    val summaryText: String? = description
    override val episodeKey: String = episodeId
    override val imageLink: String = imageUrl
    val podcastKey: String = showId

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(episodeId)
        parcel.writeString(title)
        parcel.writeString(description)
        // Written as a Serializable, so a null date is restored as null.
        parcel.writeSerializable(date)
        parcel.writeString(showId)
        parcel.writeString(imageUrl)
        // The optional bitmap is nested as its own Parcelable and restored with this class's class
        // loader.
        parcel.writeParcelable(image, flags)
        parcel.writeDouble(duration)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<JPPolAudioPodcastEpisode> {
        override fun createFromParcel(parcel: Parcel): JPPolAudioPodcastEpisode {
            // Reads follow the exact write order. The !! calls match the non-null String
            // properties, while description stays nullable.
            return JPPolAudioPodcastEpisode(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readSerializable() as Date?,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readParcelable(JPPolAudioPodcastEpisode::class.java.classLoader),
                    parcel.readDouble())
        }

        override fun newArray(size: Int): Array<JPPolAudioPodcastEpisode?> {
            return arrayOfNulls(size)
        }
    }
}
