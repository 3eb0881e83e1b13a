// Stand-in for the Usercentrics consent SDK (not served here): what the banner reports to its controller.
package com.usercentrics.sdk.ui.coordinator

import cmp.UsercentricsConsentUserResponse

interface Coordinator {
    fun onConsentsSaved(consentsResponse: UsercentricsConsentUserResponse?)
    fun onStateChanged(layerRequest: SecondLayerRequest)
    fun onToast(message: String?)
}

/** A request to open the second layer (the per-service list). */
class SecondLayerRequest
