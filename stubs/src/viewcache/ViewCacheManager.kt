// Stand-in for an outside SDK's view cache (not known or served here): remembers the configuration
// it was set up with; it caches nothing.
package viewcache

import config.LoadedConfig

object ViewCacheManager {
    var config: LoadedConfig? = null
        private set

    fun setup(config: LoadedConfig) {
        this.config = config
    }
}
