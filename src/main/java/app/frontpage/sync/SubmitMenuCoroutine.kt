/*
 * Encodes an optional menu to a JSON string with the json of the repository's cache lookup. It
 * stores the string as a menu cache entry. Each exception on the way is caught and crash-logged,
 * and the continuation resumes afterwards.
 */
package app.frontpage.sync

import app.serialization.CacheHit
import dk.jp.android.entities.capi.menu.Menu
import dk.jp.common.JPLog
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.serialization.encodeToString
import dk.jp.android.features.roomStorage.MenuCacheEntry

internal class SubmitMenuCoroutine(
    private val repository: ReadingListRepository,
    private val menu: Menu?,
    private val cont: CancellableContinuation<Unit>,
) {
    fun run() {
        try {
            val cache = repository.cacheLookup
            val logTag = repository.tag
            val logger = repository.crashlytics

            // Without a cache hit there is no json to encode with. The thrown exception reaches
            // the outer catch, and no menu is stored.
            if (cache !is CacheHit) throw IllegalArgumentException().fillInStackTrace()
            cache.json.run {
                // A null menu, or an encoding failure, yields null, and null skips the insert
                // below.
                menu?.let {
                    try {
                        encodeToString(it)
                    } catch (e: Exception) {
                        JPLog.logCrash(logger, logTag, e, "")
                        null
                    }
                }
            }?.let {
                try {
                    repository.database.menuDao().insert(MenuCacheEntry(it))
                } catch (e: Exception) {
                    JPLog.logCrash(repository.crashlytics, repository.tag, e.fillInStackTrace())
                }
            }
        } catch (e: Exception) {
            JPLog.logCrash(repository.crashlytics, repository.tag, e.fillInStackTrace(), "")
        }
        cont.resume(Unit)
    }
}
