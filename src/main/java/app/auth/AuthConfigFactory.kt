/*
 * Builds the sign-in configuration for the OpenID Connect auth manager from one realm base URL,
 * deriving the discovery document and logout endpoints from it and adding localized error texts,
 * OAuth scopes from build flags and the device identifier.
 */
package app.auth

import android.content.Context
import dk.jp.android.R.string as AppStringResources
import dk.jp.android.BuildFlags
import app.auth.config.OpenIdConnectAuthManagerConfiguration
import deviceinfo.DeviceInfoProvider

fun OpenIdConnectAuthManagerConfiguration.Companion.createAuthConfig(context: Context): OpenIdConnectAuthManagerConfiguration {
    // The sign-in server's realm; the system property auth.server points the app at another one
    val realm = System.getProperty("auth.server") ?: "https://login.auth.example/auth/realms/app"
    // Arguments are positional, so their order must match the constructor's parameter list
    // exactly.
    return OpenIdConnectAuthManagerConfiguration(
        "da",
        "$realm/.well-known/openid-configuration",
        "YOUR_CLIENT_ID",
        "news.example",
        "com.example.newsapp://oauth-callback/",
        "$realm/protocol/openid-connect/logout",
        BuildFlags.oAuth_scopes.toHashSet(),
        context.getString(AppStringResources.authmanager_connection_error_message),
        context.getString(AppStringResources.loading_general_error),
        DeviceInfoProvider(context).info().deviceId(),
        "newsapp",
    )

}
