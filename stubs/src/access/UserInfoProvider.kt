// Stand-in for the publisher's auth library (not served here): the user info kept on the device,
// read from its own preferences.
package access

import android.content.Context
import app.serialization.SerializationInterface
import dk.jp.jpauthmanager.entities.internal.UserInfo
import kotlinx.serialization.json.Json

@Suppress("UNUSED_PARAMETER")
class UserInfoProvider(context: Context, serializationInterface: SerializationInterface) {
    private val preferences = context.getSharedPreferences("auth_user_info", Context.MODE_PRIVATE)

    /** The stored user info; a user never stored (or stored unreadably) has no grants. */
    val userInfo: UserInfo
        get() = preferences.getString(KEY, null)
            ?.let { runCatching { Json.decodeFromString<UserInfo>(it) }.getOrNull() }
            ?: UserInfo()

    fun clear() {
        preferences.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "userInfo"
    }
}
