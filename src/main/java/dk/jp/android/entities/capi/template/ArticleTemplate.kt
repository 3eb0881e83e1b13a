/*
 * Turns a template's phone and tablet block lists into paired banner ad descriptions. Banner
 * blocks are picked out of each list and matched by position. Each pair becomes one BannerAds
 * entry holding a phone BannerAd and a tablet BannerAd. A side that has no block, no banner or no
 * parseable size is left null.
 */
package dk.jp.android.entities.capi.template

import com.google.firebase.firestore.IgnoreExtraProperties
import dk.jp.android.features.bannerAds.BannerAd
import dk.jp.android.features.bannerAds.BannerAds
import kotlinx.serialization.Serializable

@IgnoreExtraProperties
@Serializable
data class ArticleTemplate(
    override var blocks: List<BlockItem?>? = null,
    override var blocksTablet: List<BlockItem?>? = null,
    override val metadata: TemplateMetadata? = null,
) : WidthDependentTemplateInterface {
    fun toBannerAdsList(): List<BannerAds> {
        val blocksWithBanner =
            blocks?.filter { it?.blockType == BlockType.BANNER }?.filterNotNull() ?: emptyList()
        val blocksTabletWithBanner =
            blocksTablet?.filter { it?.blockType == BlockType.BANNER }?.filterNotNull() ?: emptyList()
        return buildList {
            // The loop runs to the longer list, so 3 phone banner blocks and 1 tablet block give 3
            // entries, the last two with a null tablet side.
            for (i in 0 until maxOf(blocksWithBanner.size, blocksTabletWithBanner.size)) {
                // Only the first banner of each block is used.
                val banner = blocksWithBanner.getOrNull(i)?.banners?.firstOrNull()
                val tabletBanner = blocksTabletWithBanner.getOrNull(i)?.banners?.firstOrNull()
                val bannerAd = banner?.toBannerAdSize()?.let {
                    BannerAd(
                        adUnitId = banner.correctAdUnitId,
                        noConsentAdUnitId = banner.correctNoConsentAdUnitId,
                        bannerAdSizes = listOf(it),
                    )
                }
                val tabletBannerAd = tabletBanner?.toBannerAdSize()?.let {
                    BannerAd(
                        adUnitId = tabletBanner.correctAdUnitId,
                        noConsentAdUnitId = tabletBanner.correctNoConsentAdUnitId,
                        bannerAdSizes = listOf(it),
                    )
                }
                add(BannerAds(bannerAd, tabletBannerAd))
            }
        }
    }
}
