/*
 * Hands code outside Hilt injection the AudioUrlProvider from the Hilt singleton component; the
 * nested entry point is resolved once, when an AudioComponent is constructed from an application
 * context.
 */
package app.audio

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

class AudioComponent(
    applicationContext: Context
) {

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface AudioUrlProviderComponent {
        fun getUrlProvider(): AudioUrlProvider
    }

    val audioUrlProvider = EntryPointAccessors.fromApplication(
        applicationContext,
        AudioUrlProviderComponent::class.java
    ).getUrlProvider()

}
