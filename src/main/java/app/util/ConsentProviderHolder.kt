package app.util

import android.content.Context
import app.di.ServiceLocator
import auth.ConsentInfo

/**
 * Resolves the provider once, through the entry point, when the holder is built; later calls
 * return that same instance.
 */
class ConsentProviderHolder(applicationContext: Context) {
    private val consentProvider: ConsentInfo

    interface ConsentProviderFactory {
        fun createConsentProvider(): ConsentInfo
    }

    init {
        val factory = ServiceLocator.getEntryPoint(applicationContext, ConsentProviderFactory::class.java)
        consentProvider = factory.createConsentProvider()
    }

    fun getConsentProvider(): ConsentInfo {
        return consentProvider
    }
}
