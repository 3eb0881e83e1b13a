/*
 * Fetches a ConsentInfo from the Hilt singleton component through an entry point, once, at
 * construction. Every getConsentProvider call then returns that same instance.
 */
package app.util

import android.content.Context
import auth.ConsentInfo
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

class ConsentProviderHolder(applicationContext: Context) {
    private val consentProvider: ConsentInfo

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface ConsentProviderFactory {
        fun createConsentProvider(): ConsentInfo
    }

    init {
        // fromApplication resolves against the application's component, so any context of the app
        // can be passed in.
        val factory = EntryPointAccessors.fromApplication(applicationContext, ConsentProviderFactory::class.java)
        consentProvider = factory.createConsentProvider()
    }

    fun getConsentProvider(): ConsentInfo {
        return consentProvider
    }
}
