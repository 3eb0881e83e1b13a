package app.audio

import android.content.Context
import dagger.hilt.android.EntryPointAccessors

class AudioComponent(
    applicationContext: Context
) {

    interface AudioUrlProviderComponent {
        fun getUrlProvider(): AudioUrlProvider
    }

    /**
     * Resolved once, at construction, from the application-level Hilt entry point.
     */
    val audioUrlProvider = EntryPointAccessors.fromApplication(
        applicationContext,
        AudioUrlProviderComponent::class.java
    ).getUrlProvider()

}
