/*
 * Wraps the banner ad layout, whose root is the ad view itself, so bind only casts the view and
 * looks up no children.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import dk.jp.android.R
import dk.jp.android.features.bannerAds.AdManagerAdViewCompat

/** The view of res/layout/banner_ad.xml: the ad container alone. */
class BannerAdBinding private constructor(
    val root: AdManagerAdViewCompat,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): BannerAdBinding {
            val root = inflater.inflate(R.layout.banner_ad, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Throws ClassCastException when rootView is not an AdManagerAdViewCompat.
         */
        @JvmStatic
        fun bind(rootView: View): BannerAdBinding = BannerAdBinding(rootView as AdManagerAdViewCompat)
    }
}
