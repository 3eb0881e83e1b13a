// Stand-in for the Gemius audience SDK's start-up hook (not served here): there is nothing to start.
package startup

import android.content.Context

object SdkInitializer {
    @JvmStatic fun initialize(context: Context) {}
}
