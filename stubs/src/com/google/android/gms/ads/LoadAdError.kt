// Stand-in for Google Mobile Ads (not served here): why an ad request failed.
package com.google.android.gms.ads

class LoadAdError(val code: Int, val message: String, val domain: String) {
    override fun toString(): String = "LoadAdError(code=$code, message=$message, domain=$domain)"

    companion object {
        const val ERROR_CODE_NO_FILL = 3
    }
}
