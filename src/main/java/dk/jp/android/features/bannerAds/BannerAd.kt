package dk.jp.android.features.bannerAds

import android.content.Context
import consent.AbstractConsentManagement
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import kotlinx.serialization.Serializable

/**
 * One Google Ad Manager banner: its ad unit with and without ad consent, and the sizes it may take.
 * The frame around it has a divider above and below unless trimmed, and shows its large ad view, or
 * the small one in the minimal form.
 */
@Serializable
data class BannerAd(
    val adUnitId: String?,
    val noConsentAdUnitId: String?,
    val bannerAdSizes: List<BannerAdSize>,
    val topDivider: Boolean = true,
    val bottomDivider: Boolean = true,
    val minimal: Boolean = false,
) {
    /** Gives the consent manager to code that is not injected. */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface ConsentManagementProvider {
        fun consentManagement(): AbstractConsentManagement
    }

    /**
     * The unit to request: with banner-ad consent the consented unit (or, lacking it, the
     * unconsented one); without consent only the unconsented unit. Null when there is none.
     */
    fun getChosenAdUnitId(context: Context): String? {
        val consented = EntryPointAccessors
            .fromApplication(context.applicationContext, ConsentManagementProvider::class.java)
            .consentManagement()
            .isConsentDependentBannerAdsEnabled()
        val unconsented = noConsentAdUnitId?.takeIf { it.isNotBlank() }
        return if (consented) adUnitId?.takeIf { it.isNotBlank() } ?: unconsented else unconsented
    }

    fun showsSmallAdView(): Boolean = minimal

    fun showsLargeAdView(): Boolean = !minimal

    fun hasTopDivider(): Boolean = topDivider

    fun hasBottomDivider(): Boolean = bottomDivider

    /** This ad with the large ad view; the dividers stay as they are. */
    fun toPlain() = copy(minimal = false)

    /** This ad with the small ad view; the dividers stay as they are. */
    fun toMinimal() = copy(minimal = true)

    /** This ad without its top divider. */
    fun trimFirst() = copy(topDivider = false)

    /** This ad without its bottom divider. */
    fun trimSecond() = copy(bottomDivider = false)
}

/** A banner size in dp. */
@Serializable
data class BannerAdSize(val width: Int, val height: Int)
