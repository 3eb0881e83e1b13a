package app.bff

/**
 * Reads the hosts from the system properties `bff.host`, `bff.searchHost` and `bff.port`, so a
 * start command or a test can point the app at another server. Without them the app uses its
 * default host on the https port, and search goes to the backend host.
 */
class BffHostProviderImpl : BffHostProvider {
    override val host: String
        get() = System.getProperty("bff.host") ?: DEFAULT_HOST

    override val searchHost: String
        get() = System.getProperty("bff.searchHost") ?: host

    override val port: Int?
        get() = System.getProperty("bff.port")?.toIntOrNull()

    companion object {
        const val DEFAULT_HOST = "bff.example.com"
    }
}
