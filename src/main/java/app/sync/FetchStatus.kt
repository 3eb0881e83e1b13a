package app.sync

/** The outcome of a sync or a fetch. */
enum class FetchStatus {
    OK,
    CACHE,
    NO_NET,
    IGNORED,
    GENERAL_ERROR,
    TIMEOUT
}
