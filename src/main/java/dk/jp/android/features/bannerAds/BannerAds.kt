package dk.jp.android.features.bannerAds

import android.content.Context
import android.view.LayoutInflater
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import databinding.BannerAdBinding
import dk.jp.android.features.articleList.ArticleListContent
import dk.jp.common.JPLog.Companion.logCrash
import app.content.items.ContentInterface
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import recyclerviewviewstorage.AdContainer
import recyclerviewviewstorage.BannerContent

/**
 * Wrapper class used to store multiple banner ads.
 *
 * @param smallScreen Banner Ad content for small screens.
 */
@Serializable
data class BannerAds(private val smallScreen: BannerAd?, private val largeScreen: BannerAd?) :
    ArticleListContent(), ContentInterface, BannerContent {

    /**
     * Written under the key CONTENT_TYPE rather than the property name; the value is fixed for
     * every instance.
     */
    @SerialName("CONTENT_TYPE")
    override val type: Int = 20

    /**
     * Creates a banner that is compatible with AdManager.
     *
     * @param selectedContext Application or activity context.
     * @return A new AdManagerAdViewCompat view, or null if inflating that view fails.
     */
    override fun createView(selectedContext: Context): AdContainer? {
        // The given context is tried first. Only if that inflation throws is the application
        // context used as a fallback.
        return try {
            inflateAdView(selectedContext)
        } catch (activityContextCrash: Exception) {
            try {
                inflateAdView(selectedContext.applicationContext)
            } catch (applicationContextCrash: Exception) {
                // This is reached only when both the given context and the application context
                // fail; only the second exception is logged.
                Firebase.crashlytics.logCrash(
                    tag = "BannerAds",
                    throwable = applicationContextCrash.fillInStackTrace(),
                    ""
                )
                // A null result means no ad view exists, and callers must handle that.
                null
            }
        }
    }

    /**
     * Only the small-screen ad is exposed, and the frame reads all of its layout flags from it.
     */
    fun getSmallScreen(): BannerAd? {
        return this.smallScreen
    }

    /**
     * This is inflated without a parent, so the caller must add it to a container. The layout root
     * must be an AdManagerAdViewCompat.
     */
    fun inflateAdView(selectedContext: Context): AdManagerAdViewCompat {
        return BannerAdBinding.inflate(
            LayoutInflater.from(selectedContext),
            null,
            false
        ).root
    }

    /**
     * Returns a copy with both ads in their plain form.
     */
    fun copyPlain() = BannerAds(
        smallScreen = this.smallScreen?.toPlain(),
        largeScreen = this.largeScreen?.toPlain()
    )

    /**
     * Returns a plain copy with the first part of both ads trimmed.
     */
    fun copyFirstTrimmed() = BannerAds(
        smallScreen = this.smallScreen?.trimFirst()?.toPlain(),
        largeScreen = this.largeScreen?.trimFirst()?.toPlain()
    )

    /**
     * Returns a plain copy with the second part of both ads trimmed.
     */
    fun copySecondTrimmed() = BannerAds(
        smallScreen = this.smallScreen?.trimSecond()?.toPlain(),
        largeScreen = this.largeScreen?.trimSecond()?.toPlain()
    )

    /**
     * Returns a copy with both ads in their minimal form.
     */
    fun copyMinimal() = BannerAds(
        smallScreen = this.smallScreen?.toMinimal(),
        largeScreen = this.largeScreen?.toMinimal()
    )

    /** The banner above an article's title: nothing above it, so no top divider. */
    fun asTopBanner() = copyFirstTrimmed()

    /** The banner at the end of an article's body. */
    fun asBottomBanner() = copyPlain()
}
