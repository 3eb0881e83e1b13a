/*
 * Shows search results in a list fed by the host activity's view model, which is read through
 * `fragmentViewModelRef`. `onCreateView` builds the list, restores any layout state that `onStop`
 * saved, and starts collecting three flows: results, empty message and loading. Those collectors
 * run only while the view is STARTED. `onResume` attaches a query listener and the scroll
 * listener, and `onStop` removes both. A submitted query either opens an article by id or starts a
 * search, and scrolling near the end asks the view model for more.
 */
package dk.jp.android.features.search

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dagger.hilt.android.AndroidEntryPoint
import databinding.SearchBinding
import dk.jp.android.entities.LastTracked
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.features.shared.BaseFragment
import dk.jp.common.JPLog
import java.lang.ref.WeakReference
import javax.inject.Inject
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import app.search.results.SearchResultsAdapter
import app.search.results.SearchViewModel
import dk.jp.android.R
import app.util.AnalyticsFacade
import app.util.getFragmentSimpleName as classSimpleName
import app.util.asArticleListActivity as articleActivity
import app.util.nonBlankOrNull

@AndroidEntryPoint(BaseFragment::class)
class SearchFragment : Hilt_SearchFragment() {

    /**
     * Injected by Hilt, but `trackSearchIfNew` still checks `isInitialized` before sending
     * anything.
     */
    @Inject
    lateinit var jpTracking: AnalyticsFacade

    /**
     * How many rows before the end count as near the bottom. With 20 items and the last visible at
     * position 15, 15 + 5 >= 20 asks for more.
     */
    private val prefetchDistance = 5
    /**
     * Kept across view recreation: `onDestroyView` only detaches it, and the next `onCreateView`
     * attaches the same instance again.
     */
    private var adapter = SearchResultsAdapter()
    /**
     * Stays `Bundle.EMPTY` until the first `onStop` replaces it, so `onCreateView` restores
     * nothing on the first creation.
     */
    private var savedLayoutState = Bundle.EMPTY
    private var binding: SearchBinding? = null

    /**
     * Holds the hash and time of the last page view, and `shouldTrack` compares new values against
     * them.
     */
    private val trackedState = MutableStateFlow(
        LastTracked(
            null,
            null
        )
    )

    /**
     * Starts true. The first `showSearchUi(true)` swaps it to false and shows the keyboard. Later
     * calls with `expected = false` succeed only while it is still false.
     */
    val searchEnabled = atomic(true)

    // Queries of the form "ID:12345" open the article with that id directly.
    private fun parseIdFromQuery(query: String): Int? {
        if (query.isBlank()) return null
        return try {
            // Needs 5 to 15 digits and ignores case, so "id:12345" yields 12345. A value above the
            // Int range, such as 11 digits of nines, makes `toInt` throw, which is logged and
            // yields null.
            Regex("^ID:(\\d{5,15})$", RegexOption.IGNORE_CASE)
                .find(query)?.destructured?.let { (id) -> id.toInt() }
        } catch (t: Exception) {
            JPLog.logCrash(
                Firebase.crashlytics,
                classSimpleName(),
                t.fillInStackTrace(),
                "Error parsing article id from search query: $query"
            )
            null
        }
    }

    /**
     * Reads the adapter back from the list, so it is null once `onDestroyView` has cleared the
     * binding.
     */
    private fun findAdapter() = binding?.recyclerView?.adapter as? SearchResultsAdapter

    private fun findViewModel(): SearchViewModel? {
        // Null when there is no such activity or its reference is empty. Callers then skip the
        // view model.
        return articleActivity()?.fragmentViewModelRef?.get()
    }

    private val scrollListener: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Upward scrolls never ask for more results.
                if (dy < 0) return
                val layoutManager = binding?.recyclerView?.layoutManager
                when (layoutManager) {
                    is LinearLayoutManager -> {
                        val itemCount = layoutManager.itemCount
                        val lastVisible = layoutManager.findLastVisibleItemPosition()
                        val needsMore = lastVisible + prefetchDistance >= itemCount
                        // Sent on every downward scroll, with `needsMore` false when the end is
                        // still far away.
                        findViewModel()?.onScrolledToBottom(needsMore)
                    }
                }
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val newBinding = SearchBinding.inflate(inflater, container, false)
        binding = newBinding

        articleActivity()?.let { activity ->
            lifecycleScope.launch(Dispatchers.Main) {
                // Toolbar and theme updates run in a launched coroutine, while the soft input mode
                // is set right away. `onStop` restores the activity's own `softInputMode`.
                activity.updateToolbar(null, true)
                activity.applySectionTheme(ContextCompat.getColor(activity, R.color.colorPrimary))
            }
            activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        }

        newBinding.recyclerView.let { recyclerView ->
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.setEmptyView(WeakReference(newBinding.emptyView))
            recyclerView.setLoadingView(WeakReference(newBinding.loadingView))
            recyclerView.addOnScrollListener(scrollListener)
            val orientation = try {
                resources.configuration.orientation
            } catch (t: Exception) {
                JPLog.logCrash(Firebase.crashlytics, classSimpleName(), t.fillInStackTrace(), "")
                null
            }
            // In landscape the dividers are horizontal. Any other orientation, including null
            // after a failed read, gets vertical dividers.
            val dividerOrientation = when (orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> DividerItemDecoration.HORIZONTAL
                else -> DividerItemDecoration.VERTICAL
            }
            val divider = try {
                DividerItemDecoration(recyclerView.context, dividerOrientation)
            } catch (t: Exception) {
                JPLog.logCrash(Firebase.crashlytics, classSimpleName(), t.fillInStackTrace(), "")
                null
            }
            divider?.let { recyclerView.addItemDecoration(it) }
            // Restores the scroll position that `onStop` saved before the view was destroyed.
            if (savedLayoutState != Bundle.EMPTY) {
                // API 33 and later use the typed `getParcelable`, and older versions fall back to
                // the untyped form.
                val parcelable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    savedLayoutState.getParcelable(LAYOUT_MANAGER_STATE_KEY, Parcelable::class.java)
                } else {
                    savedLayoutState.getParcelable<Parcelable>(LAYOUT_MANAGER_STATE_KEY)
                }
                parcelable?.let {
                    recyclerView.layoutManager?.onRestoreInstanceState(it)
                }
            }
        }

        val vm = findViewModel()
        // Without a view model nothing is collected, so results, empty message and loading state
        // never reach the list.
        if (vm == null) {
            JPLog.logCrash(
                Firebase.crashlytics, tag,
                IllegalStateException("The SearchViewModel is null")
            )
        } else {
            viewLifecycleOwner.lifecycleScope.launch {
                // Collectors are cancelled when the view drops below STARTED and restarted on the
                // next start, so no updates arrive while stopped.
                viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    launch {
                        vm.results.collect { list ->
                            launch(Dispatchers.Main) {
                                findAdapter()?.let { adapter ->
                                    adapter.setResults(list)
                                    // The list's hash stands for the result set, so an equal list
                                    // emitted again doesn't count as a new search.
                                    trackSearchIfNew(list.hashCode())
                                }
                            }
                        }
                    }
                    launch {
                        vm.emptyMessage.collect { msg ->
                            launch(Dispatchers.Main) {
                                newBinding.recyclerView.setMsg(msg)
                            }
                        }
                    }
                    launch {
                        vm.loading.collect { isLoading ->
                            launch(Dispatchers.Main) {
                                newBinding.recyclerView.setLoading(isLoading)
                            }
                        }
                    }
                }
            }
        }
        // Passes true so the keyboard opens only if `searchEnabled` has not yet been used.
        showSearchUi(true)
        return newBinding.root
    }

    override fun onDestroyView() {
        // Detaching the adapter and layout manager lets the destroyed view let go of them, and the
        // binding is dropped after that.
        binding?.recyclerView?.let { recyclerView ->
            recyclerView.adapter = null
            recyclerView.layoutManager = null
        }
        binding = null
        super.onDestroyView()
    }

    private fun trackSearchIfNew(currentTrackedHash: Int) {
        val now = System.currentTimeMillis().toDuration(DurationUnit.MILLISECONDS)
        // Sends a page view only when `shouldTrack` accepts the new hash and time. It then records
        // both so the next emission is compared against them.
        if (trackedState.value.shouldTrack(currentTrackedHash, now) && ::jpTracking.isInitialized) {
            val name = classSimpleName()
            jpTracking.sendPageView(name ?: "SearchFragment")
            trackedState.value = LastTracked(currentTrackedHash, now)
        }
    }

    override fun onPause() {
        // Hides the activity's search view; `showSearchUi` from `onResume` makes it visible again.
        articleActivity()?.binding?.searchView?.visibility = View.GONE
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes results that may have changed while the fragment was paused.
        findAdapter()?.refresh()
        // onStop removed the scroll listener; removing first keeps the one onCreateView added single
        binding?.recyclerView?.run { removeOnScrollListener(scrollListener); addOnScrollListener(scrollListener) }
        setQueryListenerEnabled(true)
        showSearchUi(false)
    }

    override fun onStop() {
        // Removing the query listener stops submits while this fragment is not visible.
        setQueryListenerEnabled(false)
        binding?.recyclerView?.removeOnScrollListener(scrollListener)
        articleActivity()?.let { activity ->
            activity.softInputMode?.let(activity.window::setSoftInputMode)
            // Asks the view model to emit its results again, with the fragment still attached.
            activity.fragmentViewModelRef.get()?.emitResults()
        }
        // A fresh Bundle marks that a save happened, even when the layout manager returns no
        // state.
        savedLayoutState = Bundle()
        val parcelable = binding?.recyclerView?.layoutManager?.onSaveInstanceState()
        parcelable?.let { savedLayoutState.putParcelable(LAYOUT_MANAGER_STATE_KEY, it) }
        super.onStop()
    }

    private fun setQueryListenerEnabled(enabled: Boolean) {
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                articleActivity()?.binding?.searchView?.setOnQueryTextListener(
                    if (enabled) {
                        object : SearchView.OnQueryTextListener {
                            override fun onQueryTextSubmit(query: String?): Boolean {
                                // Null or blank submits are ignored but still reported as handled.
                                query?.nonBlankOrNull()?.let { nonBlankQuery ->
                                    try {
                                        val id = parseIdFromQuery(nonBlankQuery)
                                        articleActivity()?.let { activity ->
                                            when (id) {
                                                null -> {
                                                    activity.fragmentViewModelRef.get()?.search(nonBlankQuery)
                                                    activity.binding?.searchView?.let(activity::hideKeyboard)
                                                }
                                                else -> {
                                                    activity.openArticle("$id")
                                                }
                                            }
                                        }
                                    } catch (t: Exception) {
                                        JPLog.logCrash(
                                            Firebase.crashlytics,
                                            this@SearchFragment.classSimpleName(),
                                            t.fillInStackTrace()
                                        )
                                    }
                                }
                                return true
                            }

                            /**
                             * Typing triggers nothing, and only submit searches.
                             */
                            override fun onQueryTextChange(newText: String?): Boolean = true
                        }
                    } else {
                        // Null removes the listener that was set earlier.
                        null
                    }
                )
            } catch (t: Exception) {
                JPLog.logCrash(
                    Firebase.crashlytics,
                    this@SearchFragment.classSimpleName(),
                    t.fillInStackTrace()
                )
            }
        }
    }

    private fun showSearchUi(expected: Boolean) {
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                articleActivity()?.binding?.let { activityBinding ->
                    activityBinding.searchView.visibility = View.VISIBLE
                    activityBinding.resultsView.visibility = View.GONE
                    // The keyboard is only shown while the flag still holds the expected value.
                    if (searchEnabled.compareAndSet(expected, false)) {
                        articleActivity()?.showKeyboard(activityBinding.searchView.rootView)
                        activityBinding.searchView.rootView.requestFocus()
                    } else {
                        // When the swap fails, focus goes to this fragment's view instead of the
                        // search box, and no keyboard is shown.
                        view?.requestFocus()
                    }
                }
            } catch (t: Exception) {
                JPLog.logCrash(
                    Firebase.crashlytics,
                    this@SearchFragment.classSimpleName(),
                    t.fillInStackTrace()
                )
            }
        }
    }

    private companion object {
        /**
         * Key under which `onStop` stores the layout manager state and `onCreateView` reads it
         * back.
         */
        const val LAYOUT_MANAGER_STATE_KEY: String = "LAYOUT_MANAGER_STATE_KEY"
    }
}
