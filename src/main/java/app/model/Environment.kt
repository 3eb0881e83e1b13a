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

        /** The system property `audio.host` points both at the audio API's host (a stand-in on this machine). */
        fun baseUrl(environment: Environment): String = System.getProperty("audio.host")?.let { "https://$it/" } ?: when (environment) {
            TEST -> "https://test-audio.newsapp.example/"
            PRODUCTION -> "https://audio.newsapp.example/"
        }
    }
}
