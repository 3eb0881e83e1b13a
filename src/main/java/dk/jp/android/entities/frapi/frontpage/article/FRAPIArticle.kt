package dk.jp.android.entities.frapi.frontpage.article

import android.graphics.Color
import android.text.Spanned
import android.text.format.DateUtils
import android.view.View
import app.util.formatRelativeDate
import dk.jp.android.features.articleList.ArticleListContent
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A front page teaser. date is ISO-8601 with an offset, e.g. "2024-05-01T08:30:00+02:00";
 * colours are hex without '#'.
 */
@Serializable
data class FRAPIArticle(
    val backgroundColorHex: String? = null,
    val date: String? = null,
    val external: Boolean? = null,
    val id: Int? = null,
    val image: Image? = null,
    val kicker: String? = null,
    val link: String? = null,
    val markers: Markers? = null,
    val nativeAppDesign: NativeAppDesign? = null,
    // Set by the list builder from the zone's content colour; not part of the JSON.
    @Transient
    var overrideBackgroundColor: Int? = null,
    val teaser: String? = null,
    val title: String? = null,
) : ArticleListContent() {
    // The 1-based rank in a most-read zone, set by the list builder.
    @Transient
    var mostReadRanking: Int? = null

    /**
     * External articles open their link outside the app; the rest open by id.
     */
    fun openExternally(): Boolean = external == true

    // Null when the date is missing or not ISO-8601 with an offset.
    private val publishedAt: OffsetDateTime?
        get() = try {
            date?.let { OffsetDateTime.parse(it, DateTimeFormatter.ISO_OFFSET_DATE_TIME) }
        } catch (e: Exception) {
            null
        }

    /** Publish time in epoch milliseconds. */
    val epoch: Long?
        get() = publishedAt?.toInstant()?.toEpochMilli()

    /** Publish time of day in the device's zone, e.g. "08:30". */
    val time: String?
        get() = publishedAt?.atZoneSameInstant(ZoneId.systemDefault())?.format(DateTimeFormatter.ofPattern("HH:mm"))

    /** Today and yesterday as relative text, older days as dd.MM.yyyy. */
    val relativeDate: String?
        get() = epoch?.let { formatRelativeDate(Date(it)) }

    /** Time since publishing at minute resolution, e.g. "5 minutes ago". */
    val relativeTime: String?
        get() = epoch?.let {
            DateUtils.getRelativeTimeSpanString(it, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
        }

    /**
     * The zone override wins, then the article's own colour; otherwise the row stays transparent.
     */
    val backgroundColor: Int
        get() = overrideBackgroundColor
            ?: backgroundColorHex?.let { hex -> runCatching { Color.parseColor("#$hex") }.getOrNull() }
            ?: Color.TRANSPARENT

    fun lockedArticleVisibilityOnLists(): Int = if (markers?.locked == true) View.VISIBLE else View.GONE

    /**
     * Kicker and title; a read article drops the title colour so it falls back to grey.
     */
    fun getStyledTitle(isRead: Boolean = false): Spanned = getStyledTitle(
        kicker,
        title,
        null,
        if (isRead) null else nativeAppDesign?.titleFontColor,
        isRead,
    )
}
