package app.util

import android.content.Context
import app.cache.CacheLookup
import dagger.hilt.android.EntryPointAccessors

class AppServices(applicationContext: Context) {

    /**
     * Resolved once at construction through the Hilt entry point; getService then always returns
     * this same instance.
     */
    private val service: CacheLookup =
        EntryPointAccessors.fromApplication(applicationContext, ServiceProvider::class.java).provideService()

    /**
     * Cache lookup service resolved when this instance was created.
     */
    fun getService(): CacheLookup = service

    /**
     * Service provider to locate the implementation through Hilt.
     */
    interface ServiceProvider {
        fun provideService(): CacheLookup
    }
}
