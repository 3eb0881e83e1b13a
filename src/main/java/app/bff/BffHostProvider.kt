package app.bff

/** Where the app's backend (BFF) and its search service are reached. */
interface BffHostProvider {
    /** The backend's host name, without scheme or port. */
    val host: String

    /** The search service's host name. */
    val searchHost: String

    /** The port the hosts listen on, or null for the scheme's default. */
    val port: Int?
}
