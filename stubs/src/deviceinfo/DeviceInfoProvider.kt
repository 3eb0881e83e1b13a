// Stand-in for the publisher's auth library (not served here): the device id it sends with the login
// configuration, taken from the platform's ANDROID_ID.
package deviceinfo

import android.content.Context
import android.provider.Settings

class DeviceInfoProvider(private val context: Context) {

    fun info(): Info = Info(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))

    class Info(private val androidId: String?) {
        fun deviceId(): String = androidId.orEmpty()
    }
}
