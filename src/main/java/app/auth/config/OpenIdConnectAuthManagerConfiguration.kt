package app.auth.config

/**
 * The OpenID Connect settings of the login: where to discover the server, who the app is, where
 * the browser returns to, and the texts shown on errors.
 */
class OpenIdConnectAuthManagerConfiguration(
    val language: String,
    val discoveryUrl: String,
    val clientId: String,
    val site: String,
    val redirectUri: String,
    val logoutRedirectUri: String,
    val scope: HashSet<String>,
    val errorMessage: String,
    val generalErrorMessage: String,
    val deviceId: String,
    val appName: String,
    val prompt: String? = null,
) {
    companion object
}
