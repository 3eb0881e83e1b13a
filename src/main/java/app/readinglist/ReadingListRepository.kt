/*
 * Keeps a reading list in the private shared-preferences file "reading_list", where each key is an
 * item id and each value is the time in milliseconds when it was added. The add, remove, clear and
 * query methods read or edit that file directly. They compare ids after passing both sides through
 * extractAnyIdOrFallback. Syncing turns the stored ids into integers, loads the matching articles,
 * pairs each article with its stored timestamp and emits a loading state and then the result on
 * stateFlow. Construction starts a first sync on the application lifecycle scope.
 */
package app.readinglist

import android.content.Context
import app.frontpage.sync.SyncResult
import app.sync.ArticleLoader
import app.sync.ArticleRepository2
import app.util.extractAnyIdOrFallback
import app.util.getLifecycleScope
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.app.JpApplication
import dk.jp.android.entities.bff.readingList.ReadingListItem
import dk.jp.android.entities.bff.readingList.ReadingListWithOffset
import dk.jp.common.JPLog
import kotlin.coroutines.resume
import kotlinx.coroutines.*
import readinglist.AccessChecker
import readinglist.AccessState

class ReadingListRepository(
    private val dataRepository: ArticleRepository2
) : AccessChecker() {

    init {
        getStoredItems()
        // The constructor returns before this first sync finishes.
        getLifecycleScope(JpApplication.context).launch(Dispatchers.Default) {
            syncReadingList(0, ArticleLoader.ONLINE_WITH_FALLBACK)
        }
    }

    /**
     * Adding an id that is already stored overwrites its timestamp instead of adding a second
     * entry, because the key is the normalized id. commit() writes synchronously, and its boolean
     * decides between ADDED and FAILED.
     */
    override suspend fun addToReadingList(itemId: String) = coroutineScope {
        if (getPreferences().let { preferences ->
                preferences.edit().putString(
                    extractAnyIdOrFallback(itemId, true),
                    System.currentTimeMillis().toString()
                ).commit()
            })
            AccessState.ADDED else AccessState.FAILED
    }

    override suspend fun clearReadingList() = coroutineScope {
        if (getPreferences().edit().clear().commit()) AccessState.CLEARED else AccessState.FAILED
    }

    override fun isSyncEnabled(): Boolean = false

    override fun hasReadingListAccess(): Boolean = true

    /**
     * Both the stored keys and the argument are normalized, so a key stored in another form of the
     * same id still counts as contained.
     */
    override suspend fun containsItem(itemId: String): AccessState {
        return if (getStoredItems().keys.map { extractAnyIdOrFallback(it, true) }
                .contains(extractAnyIdOrFallback(itemId, true)))
            AccessState.IS_IN_READING_LIST
        else AccessState.IS_NOT_IN_READING_LIST
    }

    override suspend fun checkReadingListEmpty(): AccessState {
        // Any key counts, even one whose id or timestamp would be skipped by getItemList.
        return if (getStoredItems().keys.isEmpty()) AccessState.IS_EMPTY else AccessState.IS_NOT_EMPTY
    }

    override suspend fun removeFromReadingList(itemId: String) = coroutineScope {
        getPreferences().let { sharedPreferences ->
            // Without an exact key, use the stored key whose extracted id matches
            (if (!sharedPreferences.contains(itemId)) {
                sharedPreferences.all.keys.firstOrNull { storedKey ->
                    extractAnyIdOrFallback(storedKey, true) == extractAnyIdOrFallback(
                        itemId,
                        true
                    )
                }
            } else itemId).let { keyToRemove ->
                if (keyToRemove != null && sharedPreferences.edit().remove(keyToRemove).commit())
                    AccessState.REMOVED
                else
                    AccessState.FAILED
            }
        }
    }

    override suspend fun syncReadingList(page: Int, loader: ArticleLoader) {
        coroutineScope {
            // Emits loading, then the fetched result, and resumes once the result is emitted
            suspendCancellableCoroutine { continuation: CancellableContinuation<Unit> ->
                launch(Dispatchers.Default) {
                    // Collectors see the loading state before the fetch on the IO dispatcher
                    // begins.
                    stateFlow().emit(SyncResult.loading(null))
                    launch(Dispatchers.IO) {
                        // fetchReadingList catches its own exceptions, so this result is either a
                        // success or a failure value.
                        val result = fetchReadingList(loader)
                        launch(Dispatchers.Default) {
                            stateFlow().emit(result)
                            // Resuming only after the result is emitted makes syncReadingList suspend
                            // until collectors have received it, not just the loading state.
                            continuation.resume(Unit)
                        }
                    }
                }
                // The crash log is written only when the cancellation carries a cause.
                continuation.invokeOnCancellation {
                    it?.let {
                        JPLog.logCrash(Firebase.crashlytics, tag(), it)
                    }
                }
            }
        }
    }

    /**
     * The result always uses offset 0 and a null second field, so the whole list comes back at
     * once.
     */
    suspend fun fetchReadingList(loader: ArticleLoader) = coroutineScope {
        val list = getItemList()
        try {
            SyncResult.success(
                ReadingListWithOffset(
                    0, null, readingListItems = withContext(coroutineContext) {
                        // Converting to a set means two stored keys that map to the same numeric
                        // id request only one article. That article then takes the timestamp of
                        // the first such pair.
                        val fetched = dataRepository.loadArticles(
                            list.map { it.first }.toSet(), loader
                        )
                        // Articles without a stored pair map to null, and filterNotNull drops
                        // them.
                        fetched.map { article ->
                            list.firstOrNull { pair ->
                                pair.first == article.id
                            }?.let {
                                ReadingListItem(
                                    article, it.second
                                )
                            }
                        }
                    }.filterNotNull()
                )
            )
        } catch (e: Exception) {
            // Errors are logged and returned as a failure result rather than thrown to syncReadingList.
            JPLog.logCrash(Firebase.crashlytics, tag(), e)
            SyncResult.failure(e)
        }
    }

    private fun getContext() = JpApplication.context

    /**
     * Example: a key whose extracted id is "42" with value "1000" becomes (42, 1000). A key whose
     * id is null or not numeric, or whose value does not parse as a Long, is skipped without
     * error.
     */
    private fun getItemList(): List<Pair<Int, Long>> {
        return getStoredItems().run {
            val result = mutableListOf<Pair<Int, Long>>()
            entries.forEach { (key, value) ->
                extractAnyIdOrFallback(
                    key,
                    true
                )?.toIntOrNull()?.let { id ->
                    value.toLongOrNull()?.let { timestamp ->
                        id to timestamp
                    }
                }?.let(result::add)
            }
            result
        }
    }

    /**
     * Every value is turned into text with toString, and each call reads the file again into a new
     * map.
     */
    private fun getStoredItems() = getPreferences().all.mapValues { it.value.toString() }

    /**
     * Every method uses this single file name, so all of them share one store.
     */
    private fun getPreferences() =
        getContext().getSharedPreferences("reading_list", Context.MODE_PRIVATE)
}
