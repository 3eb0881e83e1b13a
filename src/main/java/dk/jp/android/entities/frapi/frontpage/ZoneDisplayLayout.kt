package dk.jp.android.entities.frapi.frontpage

import kotlinx.serialization.Serializable

/**
 * Layouts with their own rows; a zone without one shows standard rows.
 */
@Serializable
enum class ZoneDisplayLayout {
    LATEST_NEWS,
    MOST_READ,
    DAILY_LIVE_CONTENT,
}
