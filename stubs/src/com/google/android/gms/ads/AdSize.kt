// Stand-in for Google Mobile Ads (not served here): a banner size in dp.
package com.google.android.gms.ads

data class AdSize(val width: Int, val height: Int)
