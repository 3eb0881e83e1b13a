package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import dk.jp.android.R

/**
 * The views of res/layout/banner_ad_frame.xml: header and footer lines, the small and large spaces,
 * and the placeholder (shimmerView) around the frame the ad container goes into.
 */
class BannerAdFrameBinding private constructor(
    val root: LinearLayout,
    val adHeader: View,
    val smallAdView: View,
    val shimmerView: FrameLayout,
    val adFrame: FrameLayout,
    val largeAdView: View,
    val adFooter: View,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): BannerAdFrameBinding {
            val root = inflater.inflate(R.layout.banner_ad_frame, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): BannerAdFrameBinding = BannerAdFrameBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.ad_header),
            rootView.findViewById(R.id.small_ad_view),
            rootView.findViewById(R.id.shimmer_view),
            rootView.findViewById(R.id.ad_frame),
            rootView.findViewById(R.id.large_ad_view),
            rootView.findViewById(R.id.ad_footer),
        )
    }
}
