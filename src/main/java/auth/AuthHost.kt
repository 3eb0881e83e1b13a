/*
 * Declares what an auth manager needs from the screen that runs its browser flows: a scope for its
 * work, the login launcher, and callbacks for an unsupported browser and for logout.
 */
package auth

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.browser.customtabs.CustomTabsIntent
import kotlinx.coroutines.CoroutineScope

/**
 * The screen that hosts the browser login and logout flows.
 */
interface AuthHost {
    val coroutineScope: CoroutineScope
    val view: View?
    val loginLauncher: ActivityResultLauncher<Intent>

    fun showBrowserNotSupported()

    fun launchEndSession(customTabsIntent: CustomTabsIntent, endSessionUri: Uri)
}
