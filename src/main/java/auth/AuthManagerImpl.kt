package auth

import android.content.Context
import app.auth.config.OpenIdConnectAuthManagerConfiguration
import app.serialization.SerializationInterface
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthorizationServiceConfiguration

/**
 * The browser login with AppAuth's default browser choice. The browser opens only when the user
 * asks to log in, so a finished discovery starts nothing by itself.
 */
class AuthManagerImpl(
    applicationContext: Context,
    serializationInterface: SerializationInterface,
    openIdConnectAuthManagerConfiguration: OpenIdConnectAuthManagerConfiguration,
    deviceInformationInterface: ConsentInfo,
) : AuthBrowserManager(
    applicationContext,
    serializationInterface,
    openIdConnectAuthManagerConfiguration,
    deviceInformationInterface,
) {
    override fun appAuthConfiguration(): AppAuthConfiguration = AppAuthConfiguration.DEFAULT

    override fun startAuthorization(discoveryConfig: AuthorizationServiceConfiguration) {
    }
}
