/*
 * Holds one article's loading state for the screen and drives it through the repository.
 * fetchArticle records the requested key, emits LOADING, loads through the chosen loader and emits
 * the result. For the offline loaders it also starts an online load that may replace the shown
 * article later. uiState is the shared state read by hasArticle and written by both loads, and
 * articleKey lets a late online result see whether its article is still the one requested. Session
 * and login calls are passed on to the injected AuthManager.
 */
package app.article.viewmodel

import android.app.Activity
import androidx.lifecycle.viewModelScope
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.entities.capi.template.ArticleTemplate
import dk.jp.common.JPLog
import app.sync.ArticleLoader
import app.sync.ArticleRepository2
import auth.AuthHost as NeededActivityFunctions
import app.util.AdsRepository
import app.util.ResultState
import app.util.extractArticleId
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import app.util.getViewModelName
import auth.AuthManager
import base.BaseViewModel
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

@HiltViewModel
class ArticleViewModel @Inject constructor(
    authManager: AuthManager,
    private val dataRepository: ArticleRepository2,
) : BaseViewModel(
    authManager,
) {
    /**
     * Starts as LOADING with no article, so observers see a loading state before the first fetch.
     */
    private val _uiState = MutableStateFlow(ArticleViewModelResult(ResultState.LOADING))
    val uiState: StateFlow<ArticleViewModelResult> get() = _uiState
    var articleKey: String? = null
    var activityCallback: AdsRepository.PageViewParams? = null
    private val timeout: Duration = 2.seconds

    fun hasArticle(): Boolean {
        // False again while a reload is running, since each fetch first emits a LOADING result
        // without an article.
        return _uiState.value.article != null
    }

    fun getFormattedKey(): String? {
        // Null until a fetch has set articleKey.
        return articleKey?.let { extractArticleId(it) }
    }

    fun refreshSession() {
        viewModelScope.launch(Dispatchers.Main) {
            coroutineScope {
                authManager.refreshAccessRights()
            }
        }
    }

    fun registerActivityReference(neededActivityFunctionsReference: WeakReference<NeededActivityFunctions>) {
        viewModelScope.launch(Dispatchers.IO) {
            authManager.registerActivity(neededActivityFunctionsReference)
        }
    }

    /** The paywall's button: a reader without access logs in. */
    fun handlePaywallAction(activity: WeakReference<out Activity>) {
        // If the activity has already been collected, nothing is launched; otherwise it is wrapped
        // again as a plain Activity reference for login.
        val callingActivity = WeakReference<Activity>(activity.get() ?: return)
        viewModelScope.launch { authManager.login(callingActivity) }
    }

    /**
     * Any template value that is not an ArticleTemplate also yields null.
     */
    fun getTemplate(): ArticleTemplate? {
        // Null while no article template has been loaded.
        return dataRepository.templateFlow().value as? ArticleTemplate
    }

    /**
     * Suspends until the chosen load has emitted its result, not until the background online load
     * ends; that load runs in viewModelScope and can update uiState after this returns.
     */
    suspend fun fetchArticle(articleKey: String, activityCallback: AdsRepository.PageViewParams? = null, loader: ArticleLoader = ArticleLoader.OFFLINE_WITH_FALLBACK, shouldTrack: Boolean = true, onFailure : suspend (() -> Unit) -> Unit = {}) {
        coroutineScope {
            suspendCancellableCoroutine { cont ->
                launch(Dispatchers.IO) {
                    // Set before loading so that a later fetch for another key makes any earlier
                    // background online result stale.
                    this@ArticleViewModel.articleKey = articleKey
                    when (loader) {
                        ArticleLoader.OFFLINE, ArticleLoader.OFFLINE_WITH_FALLBACK -> {
                            _uiState.emit(ArticleViewModelResult(ResultState.LOADING))
                            val article = dataRepository.loadArticle(articleKey, loader)
                            _uiState.emit(
                                ArticleViewModelResult.create(
                                    article,
                                    shouldTrack
                                )
                            )
                            // Fetch the online version in the background and apply it if it is newer
                            viewModelScope.launch(Dispatchers.Default) {
                                // The timing decides below whether the online copy is applied
                                // directly or handed to onFailure.
                                val (articleFromCapi, duration) = measureTimedValue {
                                    dataRepository.loadArticle(
                                        articleKey,
                                        ArticleLoader.ONLINE
                                    )
                                }


                                // The online copy replaces what is shown only while this article
                                // is still the one requested, and when no article is shown yet or
                                // the shown article reports an update at the online lastModified.
                                if (articleFromCapi != null && this@ArticleViewModel.articleKey == articleKey && _uiState.value.article.let {
                                        it == null || it.hasArticleBeenUpdated(
                                            articleFromCapi.lastModified
                                        )
                                    }
                                ) {
                                    // With the two-second timeout, an online load taking 1.5 s is
                                    // emitted at once, while one taking 3 s goes through
                                    // onFailure.
                                    if (duration <= timeout) {
                                        _uiState.emit(
                                            ArticleViewModelResult.create(
                                                articleFromCapi,
                                                false
                                            )
                                        )
                                    } else {
                                        // Slow response: the caller decides when to apply the update
                                        onFailure {
                                            // Assigns value rather than calling emit because the
                                            // lambda passed to onFailure is not a suspend
                                            // function.
                                            _uiState.value = ArticleViewModelResult.create(
                                                articleFromCapi,
                                                false
                                            )
                                        }
                                    }
                                }
                            }
                        }

                        else -> {
                            // Other loaders, such as ONLINE, load once and start no background
                            // fetch.
                            _uiState.emit(ArticleViewModelResult(ResultState.LOADING))
                            val article = dataRepository.loadArticle(articleKey, loader)
                            _uiState.emit(
                                ArticleViewModelResult.create(
                                    article,
                                    shouldTrack
                                )
                            )
                        }
                    }
                    // Stored only after the result is emitted.
                    this@ArticleViewModel.activityCallback = activityCallback
                    // Ends the suspension of fetchArticle.
                    cont.resume(Unit)
                }
                // On cancellation a non-null cause is logged to Crashlytics under this view
                // model's name.
                cont.invokeOnCancellation { cause ->
                    cause?.let {
                        JPLog.logCrash(Firebase.crashlytics, getViewModelName(),cause )
                    }
                }
            }
        }
    }
}
