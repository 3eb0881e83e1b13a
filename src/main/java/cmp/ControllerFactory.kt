/*
 * Implements the SDK factory interface by building a UsercentricsSDK from the application and
 * options passed to create.
 */
package cmp

import android.content.Context
import android.app.Application
import com.usercentrics.sdk.UsercentricsOptions
import com.usercentrics.sdk.UsercentricsSDK
import com.usercentrics.sdk.UsercentricsSDKFactory

class ControllerFactory : UsercentricsSDKFactory {
    override fun create(
        application: Application,
        options: UsercentricsOptions,
        context: Context?
    ): UsercentricsSDK {
        val consentService = UsercentricsSDK(
            context = application,
            options = options
        )

        // Each call builds a fresh instance; nothing is cached here.
        return consentService
    }
}
