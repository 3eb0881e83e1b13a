// Stand-in for an outside SDK's environment selector (the SDK behind ConfigLoader/ViewCacheManager
// is not known or served here): names the environment the app asks for.
package env

enum class Environment(private val key: String?) {
    DEFAULT(null);

    fun value(): String? = key
}
