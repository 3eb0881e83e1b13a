package app.network

import okhttp3.Credentials
import okhttp3.Request

/** Prepares requests for the app's client. */
object RequestHelper {
    /** Adds basic credentials when both a user and a password are given. */
    fun prepare(builder: Request.Builder, user: String?, password: String?): Request.Builder {
        if (user != null && password != null) {
            builder.header("Authorization", Credentials.basic(user, password))
        }
        return builder
    }
}
