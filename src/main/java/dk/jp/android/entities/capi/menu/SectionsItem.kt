package dk.jp.android.entities.capi.menu

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastOrigin
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * One drawer entry; type picks how it opens ("frontpage", "section", "service_page",
 * "podcast_show", ...).
 */
@Serializable
data class SectionsItem(
    var id: String? = null,
    var title: String? = null,
    var type: String? = null,
    var url: String? = null,
    var children: List<SectionsItem>? = null,
) : Parcelable {
    // A string resource set at run time (the login entry); it wins over title and is not serialized.
    @Transient
    var titleStringResource: Int? = null

    /**
     * The url, or else a fallback key built from the id: "service_{id}" for service pages and
     * "section_{id}" for the rest. Null when both are missing.
     */
    val urlWithFallback: String?
        get() = url?.takeIf { it.isNotBlank() }
            ?: id?.let { if (type?.startsWith("service_page") == true) "service_$it" else "section_$it" }

    /**
     * Without a context the resource cannot be read, so the plain title is used.
     */
    fun getDisplayTitle(context: Context?): String? =
        titleStringResource?.let { context?.getString(it) } ?: title

    /** Where a podcast menu entry's programs come from; null for every other entry. */
    fun getPodcastOrigin(): PodcastOrigin? = if (type == "podcast_jppolaudio") PodcastOrigin.JPPOL_AUDIO else null

    override fun describeContents(): Int = 0

    /**
     * Field order here is the wire format; createFromParcel reads the same sequence.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeString(type)
        parcel.writeString(url)
        // -1 marks a null list, so null and empty children stay apart.
        val list = children
        if (list == null) {
            parcel.writeInt(-1)
        } else {
            parcel.writeInt(list.size)
            list.forEach { it.writeToParcel(parcel, flags) }
        }
        parcel.writeValue(titleStringResource)
    }

    companion object {
        const val TYPE_FRONTPAGE = "frontpage"

        @JvmField
        val CREATOR = object : Parcelable.Creator<SectionsItem> {
            override fun createFromParcel(parcel: Parcel): SectionsItem {
                val item = SectionsItem(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt().let { size ->
                        if (size < 0) null else List(size) { createFromParcel(parcel) }
                    },
                )
                item.titleStringResource = parcel.readValue(Int::class.java.classLoader) as Int?
                return item
            }

            override fun newArray(size: Int): Array<SectionsItem?> = arrayOfNulls(size)
        }
    }
}
