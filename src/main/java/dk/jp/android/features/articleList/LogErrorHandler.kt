/*
 * Logs a throwable to the activity's Crashlytics under the activity name; implementing the
 * function type lets an instance be passed wherever a (Throwable?) -> Unit callback is expected,
 * and a null throwable is ignored.
 */
package dk.jp.android.features.articleList

import dk.jp.common.JPLog
import app.util.getActivityName

/** a class for wrapping the logging-of-error part of the callback */
class LogErrorHandler(private val activity: ArticleListActivity) : (Throwable?) -> Unit {
    fun logError(throwable: Throwable?) {
        throwable?.also {
            JPLog.logCrash(
                    crashlytics = activity.crashlytics,
                    getActivityName(activity),
                    it.fillInStackTrace())
        }
    }

    override operator fun invoke(throwable: Throwable?) = logError(throwable)
}
