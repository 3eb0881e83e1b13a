// Stand-in for Google Mobile Ads (not served here): a banner view that never gets an ad. Each
// loadAd reports a no-fill failure to the listener on the main thread.
package com.google.android.gms.ads.admanager

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError

class AdManagerAdView(context: Context) : FrameLayout(context) {

    var adUnitId: String? = null

    var adListener: AdListener? = null

    var adSizes: Array<AdSize>? = null
        private set

    private var destroyed = false

    fun setAdSizes(vararg sizes: AdSize) {
        adSizes = arrayOf(*sizes)
    }

    fun loadAd(request: AdManagerAdRequest) {
        Handler(Looper.getMainLooper()).post {
            if (!destroyed) {
                adListener?.onAdFailedToLoad(
                    LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads")
                )
            }
        }
    }

    fun resume() {}

    fun pause() {}

    fun destroy() {
        destroyed = true
        adListener = null
    }
}
