package app.frontpage.sync

import dk.jp.common.JPLog

/**
 * Cancellation handler for RequestCoroutine; a null cause is ignored, any other is logged as a
 * crash.
 */
class SubRequestErrorLogger(val owner: JobAdsRepository): (Throwable?)-> Unit{

    /**
     * Logs the cause when the coroutine is cancelled.
     */
    fun logError(t: Throwable?){
        t?.let {
            JPLog.logCrash(
                owner.crashlyticsImpl,
                owner.tag,
                it.fillInStackTrace()
            )
        }
    }

    override fun invoke(t: Throwable?) = logError(t)
}
