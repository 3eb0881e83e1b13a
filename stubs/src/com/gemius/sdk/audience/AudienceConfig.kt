// Stand-in for the Gemius audience SDK's collector settings (not served here): keeps the host and
// script identifier; nothing is sent to the host.
package com.gemius.sdk.audience

class AudienceConfig private constructor() {
    private var hitCollectorHost: String? = null
    private var scriptIdentifier: String? = null

    fun setHitCollectorHost(host: String) { hitCollectorHost = host }

    fun setScriptIdentifier(identifier: String) { scriptIdentifier = identifier }

    companion object {
        private val singleton = AudienceConfig()
        @JvmStatic fun getSingleton(): AudienceConfig = singleton
    }
}
