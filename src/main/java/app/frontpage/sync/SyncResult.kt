package app.frontpage.sync

/**
 * A list load's state: loading, its data, or the failure that ended it. Each result is its own
 * value, so a state flow hands on a reload that brings the same rows as the last one.
 */
class SyncResult<out T>(val status: Status, val data: T?, val throwable: Throwable?) {

    enum class Status { SUCCESS, ERROR, LOADING }

    companion object {
        fun <T> success(data: T): SyncResult<T> = SyncResult(Status.SUCCESS, data, null)
        fun <T> failure(throwable: Throwable?): SyncResult<T> = SyncResult(Status.ERROR, null, throwable)
        fun <T> loading(data: T?): SyncResult<T> = SyncResult(Status.LOADING, data, null)
    }
}
