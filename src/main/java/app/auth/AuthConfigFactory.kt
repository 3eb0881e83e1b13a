package app.auth

import android.content.Context
import dk.jp.android.R.string as AppStringResources
import dk.jp.android.BuildFlags
import app.auth.config.OpenIdConnectAuthManagerConfiguration
import deviceinfo.DeviceInfoProvider

fun OpenIdConnectAuthManagerConfiguration.Companion.createAuthConfig(context: Context): OpenIdConnectAuthManagerConfiguration {
    // Arguments are positional and must match the configuration constructor order. The device id
    // and the two messages are read from the given context on each call.
    return OpenIdConnectAuthManagerConfiguration(
        "da",
        "https://login.auth.example/auth/realms/app/.well-known/openid-configuration",
        "YOUR_CLIENT_ID",
        "news.example",
        "com.example.newsapp://oauth-callback/",
        "https://login.auth.example/auth/realms/app/protocol/openid-connect/logout",
        BuildFlags.oAuth_scopes.toHashSet(),
        context.getString(AppStringResources.authmanager_connection_error_message),
        context.getString(AppStringResources.loading_general_error),
        DeviceInfoProvider(context).info().deviceId(),
        "newsapp",
    )

}
