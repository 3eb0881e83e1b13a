/*
 * Lets a nullable-field audio clip record be serialized, passed through an Android Parcel, and
 * turned into a podcast episode. writeToParcel and the CREATOR's createFromParcel must handle the
 * fields in the same order, including the marker for the optional duration. The date and
 * isPublished getters derive values from the raw strings. createPodcastEpisode uses both: it
 * rejects a clip that is incomplete or unpublished, then loads the artwork and builds the episode.
 */
package dk.jp.android.entities.audio.jppolAudio.clip

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import dk.jp.android.features.mediaPlayer.podcast.entities.jppolAudio.JPPolAudioPodcastEpisode
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.Serializable
import podcast.artwork.ArtworkSource

/**
 * isPublished compares against this ignoring case, so "published" also matches.
 */
private const val PUBLISH_STATE_PUBLISHED = "Published"

/**
 * Every field is nullable, so a partial payload can still be built; completeness is checked only
 * in createPodcastEpisode.
 */
@Serializable
data class JPPolAudioClip(
        val clipId: String?,
        val description: String?,
        val durationSeconds: Double?,
        val imageUrl: String?,
        val programId: String?,
        val programSlug: String?,
        val programTitle: String?,
        val publishedUtc: String?,
        val publishState: String?,
        val title: String?,
) : ArtworkSource, Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Any change to this write order must be made in createFromParcel as well, or every later
     * field is read into the wrong slot.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(clipId)
        parcel.writeString(description)
        // A 0/1 int marker is written before the double so a null duration can be told apart from
        // a real value on read.
        if (durationSeconds == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(durationSeconds)
        }
        parcel.writeString(imageUrl)
        parcel.writeString(programId)
        parcel.writeString(programSlug)
        parcel.writeString(programTitle)
        parcel.writeString(publishedUtc)
        parcel.writeString(publishState)
        parcel.writeString(title)
    }

    // Null when the timestamp is missing or not an ISO offset date-time
    override val date: Date?
        get() {
            // The return inside let exits the whole getter. A string without an offset, such as a
            // bare local date-time, throws during parsing and gives null.
            return publishedUtc?.let { dateString ->

                return try {
                    val zonedDateTime = ZonedDateTime.parse(dateString, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                    Date.from(zonedDateTime.toInstant())
                } catch (e: Exception) {
                    null
                }
            }
        }

    /**
     * A null publishState yields false.
     */
    val isPublished: Boolean
        get() {
            return (
                            publishState != null
                                    &&
                                    publishState.equals(PUBLISH_STATE_PUBLISHED, ignoreCase = true)
                            )
        }

    override suspend fun createPodcastEpisode(context: Context): JPPolAudioPodcastEpisode? = coroutineScope {

        if (clipId == null) return@coroutineScope null
        if (title == null) return@coroutineScope null
        if (programId == null) return@coroutineScope null
        if (imageUrl == null) return@coroutineScope null
        if (durationSeconds == null) return@coroutineScope null
        // All checks run before loadArtwork is called, so incomplete or unpublished
        // clips return null without it. description and date may still be null in the episode.
        if (!isPublished) return@coroutineScope null

        // After the null checks above, imageUrl is smart-cast to non-null for this call.
        val notificationImage = loadArtwork(context, imageUrl)

        // clipId, title, programId and durationSeconds are smart-cast to non-null here by the
        // earlier early returns.
        JPPolAudioPodcastEpisode(
                episodeId = clipId,
                title = title,
                description = description,
                date = date,
                showId = programId,
                imageUrl = imageUrl,
                image = notificationImage,
                duration = durationSeconds,
        )
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<JPPolAudioClip> {
            override fun createFromParcel(parcel: Parcel): JPPolAudioClip {
                // The int read third decides whether a double follows: 0 gives a null duration
                // without consuming a double.
                return JPPolAudioClip(
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readDouble(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
                )
            }

            // Gives an array of the requested size with every slot null.
            override fun newArray(size: Int): Array<JPPolAudioClip?> {
                return arrayOfNulls(size)
            }
        }
    }
}
