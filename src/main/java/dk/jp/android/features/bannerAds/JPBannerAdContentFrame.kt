/*
 * Shows a banner ad inside a recycler view row, setting the ad views, shimmer placeholder, header,
 * footer and divider margins from a LoadState. bind reads only the small-screen ad of a BannerAds.
 * For error, disabled, uninitiated or hidden states it clears the ad container found by the banner
 * id and detaches the frame. setRecyclerViewViewStorageView moves a stored ad view into adFrame
 * and rebinds it with its cached content for the current screen orientation. Each bind that passes
 * its early returns ends by resetting the sticky header of the hosting list's first Refreshable
 * fragment.
 */
package dk.jp.android.features.bannerAds

import recyclerviewviewstorage.LoadState
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import dk.jp.android.BuildFlags
import dk.jp.android.R.dimen as DimenRes
import dk.jp.android.R.id as Ids
import databinding.BannerAdFrameBinding
import dimensions.DimensionUtils
import dk.jp.android.features.articleList.stickyHeader.Refreshable
import recyclerviewviewstorage.AdContainer
import recyclerviewviewstorage.BannerContent
import recyclerviewviewstorage.ContentView
import recyclerviewviewstorage.ViewState
import app.util.BooleanUtils
import app.util.findArticleListActivity
import app.util.removeFromParent

/**
 * Frame used to show BannerAds within recyclerviews.
 */
class JPBannerAdContentFrame @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), ContentView {

    /**
     * Inflated with attachToParent true, so the layout's children become children of this frame at
     * construction.
     */
    private val binding =
        BannerAdFrameBinding.inflate(LayoutInflater.from(context), this, true)

    override fun bind(
        content: BannerContent?,
        viewState: ViewState
    ) {
        // Any view state that is not a LoadState leaves the frame unchanged.
        if (viewState !is LoadState) {
            return
        }

        // Content that is not BannerAds, or has no small-screen ad, returns before anything is
        // changed; largeScreen is never read here.
        val bannerAds = content as? BannerAds ?: return
        val smallScreenAdContent = bannerAds.getSmallScreen() ?: return

        // For example, LoadState.HIDE makes this false, so header, footer and both ad views become
        // hidden; any other LoadState shows them at once.
        val showAdImmediately = when (viewState) {
            LoadState.ERROR, LoadState.DISABLED, LoadState.UNINITIATED, LoadState.HIDE -> {
                val adContainerView = getRecyclerViewViewStorageViewInterface()
                // With no banner view found, clearing and detaching are skipped, but the ad is
                // still hidden.
                if (adContainerView != null) {
                    adContainerView.clear()
                    // Takes this frame out of its parent
                    removeFromParent()
                }
                false
            }
            else -> true
        }

        val adVisibility = BooleanUtils.toVisibility(value = showAdImmediately)
        // UNINITIATED keeps the shimmer and adFrame visible as a placeholder even though the ad
        // itself is hidden.
        val shimmerVisibility = BooleanUtils.toVisibility(
            value = viewState == LoadState.UNINITIATED || showAdImmediately
        )
        val smallAdViewVisibility = BooleanUtils.toVisibility(
            value = showAdImmediately && smallScreenAdContent.showsSmallAdView()
        )
        val largeAdViewVisibility = BooleanUtils.toVisibility(
            value = showAdImmediately && smallScreenAdContent.showsLargeAdView()
        )

        // The two divider checks set the shimmer's top and bottom margins to either the divider
        // height or the no-divider height.
        val topDividerResource = if (smallScreenAdContent.hasTopDivider()) {
            DimenRes.recyclerview_divider_height
        } else {
            DimenRes.no_recyclerview_divider_height
        }
        val bottomDividerResource = if (smallScreenAdContent.hasBottomDivider()) {
            DimenRes.recyclerview_divider_height
        } else {
            DimenRes.no_recyclerview_divider_height
        }

        binding.smallAdView.visibility = smallAdViewVisibility
        binding.largeAdView.visibility = largeAdViewVisibility
        binding.shimmerView.run {
            (layoutParams as LayoutParams).run {
                topMargin = DimensionUtils.toIntPx(pixels = resources.getDimension(topDividerResource))
                bottomMargin = DimensionUtils.toIntPx(pixels = resources.getDimension(bottomDividerResource))
                // Assigning the params back makes the view take up the changed margins.
                layoutParams = this
            }
            visibility = shimmerVisibility
        }
        binding.adFooter.visibility = adVisibility
        binding.adHeader.visibility = adVisibility
        binding.adFrame.visibility = shimmerVisibility

        // After binding, the first Refreshable fragment of the article list activity has its sticky
        // header reset.
        // Nothing happens if there is no such activity or fragment.
        val hostingFragments =
            findArticleListActivity(binding.root.context)?.supportFragmentManager?.fragments

        (hostingFragments?.firstOrNull { it is Refreshable } as? Refreshable)?.resetStickyHeader()
    }

    override fun getRecyclerViewViewStorageViewInterface(): AdContainer? {
        // The nullable cast gives null when no view has the banner id.
        return binding.root.findViewById<View>(Ids.banner) as AdContainer?
    }

    override fun setRecyclerViewViewStorageView(recyclerViewViewStorageViewInterface: AdContainer) {
        val adFrame = binding.adFrame
        // Only a View can be placed in adFrame, so any other container is ignored.
        if (recyclerViewViewStorageViewInterface !is View) {
            return
        }

        // The view is moved only when the build flag is on and it is an AdManagerAdViewCompat.
        if (BuildFlags.adManagerEnabled) {
            (recyclerViewViewStorageViewInterface as? AdManagerAdViewCompat)?.let { adManagerView ->
                adFrame.removeAllViewsInLayout()
                val adManagerContent = adManagerView.run {
                    // Detaching first is required because a view that still has a parent cannot be
                    // added to adFrame.
                    removeFromParent()
                    val state = getViewState(viewOrientation = adFrame.resources.configuration.orientation)
                    // Without cached content the view is moved without being rebound.
                    cachedContent?.let { content -> bind(content = content, viewState = state) }

                    adFrame.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                    this as? AdManagerAdViewCompat?
                }
                // The same clear, detach, rebind and add steps run again on the returned view.
                adManagerContent?.run {
                    adFrame.removeAllViewsInLayout()
                    removeFromParent()
                    val state = getViewState(viewOrientation = adFrame.resources.configuration.orientation)
                    cachedContent?.let { content -> bind(content = content, viewState = state) }

                    adFrame.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                }
            }
        }
    }
}
