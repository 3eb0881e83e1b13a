// Stand-in for an outside SDK's configuration loader (not known or served here): builds the
// configuration that ViewCacheManager.setup takes, from the app's context and the environment.
package config

import android.content.Context

class LoadedConfig(val packageName: String, val environment: String?)

object ConfigLoader {
    fun load(context: Context, environment: String?) = LoadedConfig(context.packageName, environment)
}
