package cmp

import android.content.Context
import app.Application2
import com.usercentrics.sdk.UsercentricsOptions

class ControllerFactory : ServiceProvider {
    override fun create(
        application: Application2,
        options: UsercentricsOptions,
        context: Context?
    ): ConsentService {
        // The service receives the application as its context, and the nullable context parameter
        // is not used.
        val consentService = ConsentServiceImpl(
            context = application,
            options = options
        )

        return consentService
    }
}
