package app.util

import android.content.Context
import app.serialization.SerializationInterface as CacheLookup
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

class AppServices(applicationContext: Context) {

    /**
     * Resolved once at construction through the Hilt entry point; service then always returns
     * this same instance.
     */
    val service: CacheLookup =
        EntryPointAccessors.fromApplication(applicationContext, ServiceProvider::class.java).provideService()

    /**
     * Service provider to locate the implementation through Hilt.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface ServiceProvider {
        fun provideService(): CacheLookup
    }
}
