/*
 * Keeps an in-memory article cache and a cached set of job-ad ids filled through bffService, and
 * tracks which ArticleLoader currently holds the sync slot, with rank deciding replacement. Most
 * suspend loaders launch their work on Dispatchers.IO inside a local scope and hand the result
 * back through suspendCancellableCoroutine, logging any cancellation cause to Crashlytics.
 * loadArticles fans out to loadArticle, which reads and fills articleCache. fetchJobAds reads the
 * current sync method to decide whether to load the offline list.
 */
package app.sync

import android.content.SharedPreferences
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import app.frontpage.sync.ReadingListRepository
import app.util.getDefaultPreferences
import app.util.toFrapiArticle
import app.util.SessionStore
import app.util.extractAnyIdOrFallback
import dk.jp.android.app.JpApplication
import dk.jp.android.entities.capi.article.Article
import dk.jp.android.entities.capi.menu.Menu
import dk.jp.android.entities.jobAds.JobAd
import dk.jp.android.entities.frapi.frontpage.article.FRAPIArticle
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import dk.jp.android.BuildFlags
import app.menu.MenuChangedListener
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.coroutines.resume
import kotlin.properties.Delegates
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.stream.Collectors

/**
 * Abstract base for repositories that fetch and cache article data via the BFF network client.
 */
@Suppress("TooManyFunctions")
abstract class ArticleRepository(val bffService: ReadingListRepository) : ArticleRepository2 {
	/**
	 * Uses the runtime subclass name, so crash logs show the concrete repository.
	 */
	val tag: String = javaClass.simpleName
	override val syncMethodState: MutableStateFlow<ArticleLoader?> = MutableStateFlow(null)
	val jobAdsState: MutableStateFlow<Set<String>> = MutableStateFlow(emptySet())
	val syncFlow: MutableStateFlow<Any?> = MutableStateFlow(null)
	val templateState: MutableStateFlow<Any?> = MutableStateFlow(null)
	override fun templateFlow(): StateFlow<Any?> = templateState
	/**
	 * Held weakly, so the listener can be garbage-collected; once it is, get() returns null and
	 * menu notifications are skipped.
	 */
	private var menuChangedListenerRef: WeakReference<MenuChangedListener?> = WeakReference(null)
	val crashlytics: FirebaseCrashlytics = Firebase.crashlytics

	/**
	 * Keyed by the extracted id. loadArticle writes to it on every remote hit, and nothing in this
	 * class removes entries.
	 */
	val articleCache = ConcurrentHashMap<String, Article>()

	// Notifies the registered listener whenever a new menu is stored
	internal var parsedMenuCache: Menu? by Delegates.observable(null) { _, _, newValue ->
		menuChangedListenerRef.get()?.onMenuChanged(newValue)
	}

	/**
	 * Looked up again on every access rather than stored.
	 */
	val preferences: SharedPreferences
		get() = getDefaultPreferences(JpApplication.context)

	override val menu: Menu?
		get() = parsedMenuCache

	override val syncStateFlow: StateFlow<Any?>
		get() = syncFlow

	override fun setMenuChangedListener(menuChangedListenerReference: WeakReference<MenuChangedListener?>) {
		menuChangedListenerRef = menuChangedListenerReference
	}

	fun clearSessionData() {
		SessionStore.reset()
	}

	fun clearSyncMethod(syncMethod: ArticleLoader) {
		// An empty slot counts as rank -1. The slot is cleared only when the caller's rank is at
		// least the current one: with current rank 3 and caller rank 2, the slot is kept.
		if ((syncMethodState.value?.rank ?: -1) <= syncMethod.rank) {
			syncMethodState.value = null
		}
	}

	fun setSyncMethodIfHigher(syncMethod: ArticleLoader): Boolean {
		// The comparison is strict, so an equal rank does not replace the current method. An empty
		// slot (-1) accepts any rank of 0 or more.
		val isHigherRank = syncMethod.rank > (syncMethodState.value?.rank ?: -1)
		if (isHigherRank) {
			syncMethodState.value = syncMethod
		}
		return isHigherRank
	}

	/**
	 * Fetches the list of articles for sync.
	 *
	 * @return Set of article ids available for syncing
	 */
	suspend fun fetchSyncList(loader: ArticleLoader): Set<String> = coroutineScope {
		suspendCancellableCoroutine { cont ->
			launch(Dispatchers.IO) {
				// With sync disabled, the result is an empty set and no network call is made.
				val ids = if (!BuildFlags.syncEnabled) {
					null
				} else {
					// Each id is the string form of a job ad's snowplowEventData. Ads with none
					// are dropped, and null data gives an empty set.
					bffService.getJobAds(loader).data?.mapNotNull { it.snowplowEventData?.toString() }
				}
				cont.resume(ids?.toSet() ?: emptySet())
			}
			// Only logs. A cancellation with a null cause logs nothing.
			cont.invokeOnCancellation { throwable ->
				throwable?.let { JPLog.logCrash(crashlytics, tag, it.fillInStackTrace()) }
			}
		}
	}

	/**
	 * Returns the cached jobAds ids. When nothing is cached and the current sync method is not online,
	 * the ids are loaded from the offline sync list and cached.
	 *
	 * @return Set of jobAds ids
	 */
	override suspend fun fetchJobAds(): Set<String> = supervisorScope {
		// supervisorScope keeps a failing child from cancelling this scope. The handler then
		// resumes with whatever ids are already cached.
		suspendCancellableCoroutine { cont ->
			val handler = CoroutineExceptionHandler { _, throwable ->
				JPLog.logCrash(crashlytics, tag, throwable.fillInStackTrace(), "getJobAds() failed: ")
				cont.resume(jobAdsState.value)
			}

			launch(handler + Dispatchers.IO) {
				// A null sync method counts as not online.
				val isOnline = syncMethodState.value?.isOnline == true

				val returnValue = when {
					// A non-empty cache is returned as is. When online, the cache is returned even
					// if it is empty. Only an empty cache while not online triggers a fetch.
					jobAdsState.value.isNotEmpty() || isOnline -> jobAdsState.value
					else -> {
						val value = fetchSyncList(ArticleLoader.OFFLINE)
						// An empty result leaves the cache empty, so the next offline call fetches
						// again.
						jobAdsState.value = value
						value
					}
				}
				cont.resume(returnValue)
			}

			cont.invokeOnCancellation { throwable ->
				throwable?.let { JPLog.logCrash(crashlytics, tag, it.fillInStackTrace()) }
			}
		}
	}

	/**
	 * @param id article id
	 * @param loader sync strategy that determines network vs cache behaviour
	 * @return single article data
	 */
	override suspend fun loadArticle(id: String, loader: ArticleLoader): Article? = coroutineScope {
		suspendCancellableCoroutine { cont ->
			launch(Dispatchers.IO) {
				// An id that cannot be resolved yields null without touching the cache or the
				// network.
				val extractedId = extractAnyIdOrFallback(id, true)
					?: return@launch cont.resume(null)
				val local = articleCache[extractedId]
				// OFFLINE returns the cached entry even when it is null. OFFLINE_WITH_FALLBACK
				// returns early only when a cached entry exists.
				if (loader == ArticleLoader.OFFLINE ||
					(loader == ArticleLoader.OFFLINE_WITH_FALLBACK && local != null)) {
					return@launch cont.resume(local)
				}
				val remote = bffService.fetchEntries(setOf(extractedId), loader).data
					?.get(extractedId)
				// A remote result overwrites any cached entry for the same id.
				remote?.let { articleCache[extractedId] = it }

				// ONLINE with no remote result gives null even if a cached copy exists. The other
				// loaders fall back to the cached copy.
				val returnValue = when {
					remote != null -> remote
					loader == ArticleLoader.ONLINE -> null
					else -> local
				}
				cont.resume(returnValue)
			}

			cont.invokeOnCancellation { throwable ->
				throwable?.let { JPLog.logCrash(crashlytics, tag, it.fillInStackTrace()) }
			}
		}
	}

	override suspend fun loadArticles(ids: Set<Int>, loader: ArticleLoader): List<FRAPIArticle> =
		coroutineScope {
			suspendCancellableCoroutine { cont ->
				launch(Dispatchers.IO) {
					// Each int id is passed to loadArticle as a string. Every async is started at
					// once, so the loads run concurrently.
					val deferredArticles = ids.parallelStream().map { id ->
						async(Dispatchers.IO) {
							loadArticle(id.toString(), loader)?.let { toFrapiArticle(it) }
						}.also { it.start() }
					}.collect(Collectors.toList())
					// Ids with no article or no conversion are dropped, so the list can be shorter
					// than ids.
					val list = deferredArticles.awaitAll().filterNotNull()
					cont.resume(list)
				}

				cont.invokeOnCancellation { throwable ->
					throwable?.let { JPLog.logCrash(crashlytics, tag, it.fillInStackTrace()) }
				}
			}
		}

	/**
	 * Calls bffService directly, with no IO launch. Null data gives an empty set.
	 */
	override suspend fun loadJobAds(): Set<JobAd> =
		bffService.getJobAds(ArticleLoader.OFFLINE_WITH_FALLBACK).data?.toSet() ?: emptySet()

	suspend fun startSyncTrace(loader: ArticleLoader): Trace = coroutineScope {
		suspendCancellableCoroutine { cont ->
			launch(Dispatchers.IO) {
				val performance = FirebasePerformance.getInstance()
				val trace =
					when {
						// The cached trace is chosen only for ONLINE_WITH_FALLBACK without
						// connectivity. Otherwise INITIAL gets the first-sync trace and everything
						// else the standard one. The trace is only created here, never started.
						loader == ArticleLoader.ONLINE_WITH_FALLBACK &&
							!NetworkConnectivityMonitor.instance.isConnected() -> {
							performance.newTrace("SYNC_TRACE_CACHED")
						}

						loader == ArticleLoader.INITIAL -> performance.newTrace("SYNC_TRACE_FIRST")
						else -> performance.newTrace("SYNC_TRACE_STANDARD")
					}
				cont.resume(trace)
			}

			cont.invokeOnCancellation { throwable ->
				throwable?.let { JPLog.logCrash(crashlytics, tag, it) }
			}
		}
	}
}
