package app.util

import android.content.Context
import dk.jp.android.app.JpApplication

/** Values kept for one app session; a successful full sync starts a new session. */
object SessionStore {
    private const val PREFERENCES_NAME = "session"

    fun reset() {
        JpApplication.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
