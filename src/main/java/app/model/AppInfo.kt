/*
 * Carries the app's platform, its version name, which may be null, and its version code.
 */
package app.model

data class AppInfo(
    val platform: String,
    val versionName: String?,
    val versionCode: String,
)
