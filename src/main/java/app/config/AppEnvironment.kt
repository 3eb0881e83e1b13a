package app.config

/**
 * The backend environment a build type talks to.
 */
enum class AppEnvironment {
    DEBUG,
    INHOUSE,
    RELEASE;

    companion object {
        /**
         * An unknown build type counts as RELEASE.
         */
        fun fromBuildType(buildType: String): AppEnvironment = when (buildType.lowercase()) {
            "debug" -> DEBUG
            "inhouse" -> INHOUSE
            else -> RELEASE
        }
    }
}
