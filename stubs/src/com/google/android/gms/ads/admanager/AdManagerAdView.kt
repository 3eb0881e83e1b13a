// Stand-in for Google Mobile Ads (not served here): a banner view that never gets an ad. Each
// loadAd is noted in `requests` (its unit and sizes) and reports a no-fill failure to the listener
// on the main thread.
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
        requests.add(Request(adUnitId, adSizes?.toList().orEmpty()))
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

    /** One ad request as the ad server would receive it. */
    data class Request(val adUnitId: String?, val sizes: List<AdSize>)

    companion object {
        /** Every request made in this process, oldest first. */
        val requests: MutableList<Request> = java.util.Collections.synchronizedList(mutableListOf())
    }
}
