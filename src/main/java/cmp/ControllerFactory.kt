package cmp

import android.content.Context
import android.app.Application as Application2
import com.usercentrics.sdk.UsercentricsOptions
import com.usercentrics.sdk.UsercentricsSDK as ConsentService
import com.usercentrics.sdk.UsercentricsSDKFactory as ServiceProvider

class ControllerFactory : ServiceProvider {
    override fun create(
        application: Application2,
        options: UsercentricsOptions,
        context: Context?
    ): ConsentService {
        // The service receives the application as its context, and the nullable context parameter
        // is not used.
        val consentService = ConsentService(
            context = application,
            options = options
        )

        return consentService
    }
}
