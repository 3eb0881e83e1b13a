@file:JvmName("GiftStatisticsKt")

package dk.jp.android.entities.bff.gift

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

// A missing count or limit counts as 0, so statistics without a limit allow no new gift.
fun GiftStatistics.getGiftsGivenWithFallback(): Int = giftsGiven ?: 0

fun GiftStatistics.getGiftLimitWithFallback(): Int = giftLimit ?: 0

fun GiftStatistics.getHasLimitBeenReached(): Boolean =
    getGiftsGivenWithFallback() >= getGiftLimitWithFallback()

// The link of an earlier gift of this article; null when it was not given or its link is not a URL.
fun GiftStatistics.getNativeAppTokenHttpUrl(articleId: Int): HttpUrl? =
    giftedContent
        ?.firstOrNull { it.articleId == articleId }
        ?.nativeAppTokenUrl
        ?.toHttpUrlOrNull()

// An article given before can be shared again with its old link, even at the limit.
fun GiftStatistics.hasLimitBeenReachedAndArticleHasNotAlreadyBeenGiven(articleId: Int): Boolean =
    getHasLimitBeenReached() && getNativeAppTokenHttpUrl(articleId) == null
