package dk.jp.android.entities.bff.gift

import kotlinx.serialization.Serializable

/**
 * The user's gifts in the current period: how many were given, how many may be given, and the
 * gifts already made.
 */
@Serializable
data class GiftStatistics(
    val giftsGiven: Int? = null,
    val giftLimit: Int? = null,
    val giftedContent: List<GiftedContentCreated>? = null,
)
