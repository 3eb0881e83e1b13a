package app.model

/**
 * The audio analytics backend a client reports to.
 */
enum class Environment {
    TEST,
    PRODUCTION;

    companion object {
        /**
         * A missing or unknown name counts as PRODUCTION.
         */
        fun fromName(name: String?): Environment = entries.firstOrNull { it.name == name } ?: PRODUCTION

        fun baseUrl(environment: Environment): String = when (environment) {
            TEST -> "https://test-audio.newsapp.example/"
            PRODUCTION -> "https://audio.newsapp.example/"
        }
    }
}
