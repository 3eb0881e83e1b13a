package app.frontpage.sync

import app.sync.FetchStatus

/**
 * What a backend call or a cache read gave: how it went, its data (null when there is none) and
 * the error that ended it, if any.
 */
data class FetchResult<out T>(
    val status: FetchStatus = FetchStatus.OK,
    val data: T? = null,
    val error: Throwable? = null,
)
