package app.sync

/**
 * How a sync reads its content: from the local cache, from the backend, or one with the other as
 * fallback. A sync of higher rank is not replaced by one of lower rank while it runs.
 */
enum class ArticleLoader(val rank: Int) {
    OFFLINE(0),
    OFFLINE_WITH_FALLBACK(1),
    AUTOMATIC(2),
    ONLINE_WITH_FALLBACK(3),
    ONLINE(4),
    INITIAL(5);

    /** The user asked for this sync (start, pull-to-refresh, retry), so it shows progress. */
    fun showsLoadingIndicator(): Boolean = this == INITIAL || this == ONLINE || this == ONLINE_WITH_FALLBACK

    /** This sync reads from the backend (possibly falling back to the cache). */
    val isOnline: Boolean
        get() = this != OFFLINE && this != OFFLINE_WITH_FALLBACK

    /** Without a network this sync can't do its online part; its fallback is for backend failures. */
    fun requiresNetwork(): Boolean = isOnline
}
