// Stand-in for Google Mobile Ads' initialisation types (not served here).
package com.google.android.gms.ads.initialization

class InitializationStatus(val adapterStatusMap: Map<String, AdapterStatus>)

class AdapterStatus(val description: String, val initializationState: State) {
    enum class State { NOT_READY, READY }
}

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
