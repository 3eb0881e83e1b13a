package app.search.results

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.sync.FetchStatus
import dagger.hilt.android.lifecycle.HiltViewModel
import dk.jp.android.R
import dk.jp.android.entities.frapi.frontpage.article.FRAPIArticle
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import app.frontpage.sync.ReadingListRepository as BffService

/**
 * The search screen's state, kept by the activity: the hits found so far for the last query, the
 * message for an empty list, and whether a page is loading. Further pages follow the backend's
 * `next` query.
 */
@HiltViewModel
class SearchViewModel @Inject constructor(
    private val bffService: BffService,
) : ViewModel() {

    private var currentResults: List<FRAPIArticle> = emptyList()
    private var nextPageQuery: String? = null
    private var searchJob: Job? = null

    val results = MutableSharedFlow<List<FRAPIArticle>>(replay = 1)
    /** A string resource for the empty list, or null. */
    val emptyMessage = MutableStateFlow<Int?>(null)
    val loading = MutableStateFlow(false)

    /** Starts a new search; the hits of an earlier query are dropped. */
    fun search(query: String) {
        searchJob?.cancel()
        nextPageQuery = null
        searchJob = viewModelScope.launch { loadPage(query, isEncodedQuery = false, append = false) }
    }

    /** Loads the next page when the list needs more, one page at a time. */
    fun onScrolledToBottom(needsMore: Boolean) {
        val next = nextPageQuery
        if (!needsMore || next == null || loading.value) return
        searchJob = viewModelScope.launch { loadPage(next, isEncodedQuery = true, append = true) }
    }

    /** Hands the current hits to the collectors again. */
    fun emitResults() {
        results.tryEmit(currentResults)
    }

    private suspend fun loadPage(query: String, isEncodedQuery: Boolean, append: Boolean) {
        loading.value = true
        if (!append) {
            currentResults = emptyList()
            results.emit(currentResults)
            emptyMessage.value = null
        }
        val result = bffService.search(query, isEncodedQuery)
        when (result.status) {
            FetchStatus.OK, FetchStatus.CACHE -> {
                val page = result.data
                currentResults = currentResults + (page?.results ?: emptyList())
                nextPageQuery = page?.next
                results.emit(currentResults)
                emptyMessage.value = if (currentResults.isEmpty()) R.string.search_no_results else null
            }
            FetchStatus.NO_NET -> emptyMessage.value = R.string.loading_no_internet
            else -> emptyMessage.value = R.string.loading_general_error
        }
        loading.value = false
    }
}
