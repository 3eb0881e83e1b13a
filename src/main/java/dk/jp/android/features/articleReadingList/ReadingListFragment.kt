/*
 * Shows the user's reading list in a recycler view, with separate views for loading, empty,
 * no-access and list states. Two view-model flows are collected while the view is started: sync
 * results and access data. Each emission is handed to renderState, which picks the one visible
 * panel. The first load prefers offline content. Pull-to-refresh, a change of access data, or a
 * swipe that leaves the list empty reload the first page online. Async paths re-read the nullable
 * binding, which onDestroyView clears, so they skip their work once the view is gone.
 */
package dk.jp.android.features.articleReadingList

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dagger.hilt.android.AndroidEntryPoint
import databinding.ReadingListBinding
import dk.jp.android.R
import dk.jp.android.entities.LastTracked
import dk.jp.android.entities.bff.readingList.ReadingListWithOffset
import dk.jp.android.features.shared.BaseFragment
import dk.jp.common.JPLog
import dk.jp.jpauthmanager.entities.internal.UserAccessData
import javax.inject.Inject
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import app.sync.ArticleLoader
import readinglist.AccessState
import readinglist.ReadingListAdapter
import readinglist.ReadingListViewModel
import readinglist.SwipeToRemoveCallback
import app.frontpage.sync.SyncResult
import app.util.AnalyticsFacade
import app.util.asArticleListActivity
import app.util.getFragmentSimpleName
import app.util.getViewModelName
import app.util.showNoAccessSheet
import app.util.showReadingListEmptySheet
import app.util.hideExtrasIfAuthorized

@AndroidEntryPoint(BaseFragment::class)
class ReadingListFragment : Hilt_ReadingListFragment() {

    @Inject
    lateinit var jpTracking: AnalyticsFacade
    /**
     * Set in onCreateView and nulled in onDestroyView; coroutines read it through ?. so late
     * results do nothing after the view is destroyed.
     */
    private var binding: ReadingListBinding? = null
    /**
     * Last access data seen from the flow; null until the first emission, which is what keeps that
     * first emission from triggering a reload.
     */
    private var accessData: UserAccessData? = null
    /**
     * Lives as long as the fragment, not the view, so it is reattached to each new RecyclerView
     * and keeps the pages added through addPage.
     */
    private val adapter = ReadingListAdapter()
    private val viewModel: ReadingListViewModel by viewModels()
    /**
     * Hash and time of the last sent page view, starting with both null; shouldTrack compares
     * against it to decide on a new page view.
     */
    private val lastTracked = MutableStateFlow(LastTracked(null, null))

    companion object {
        // A null title is stored as an empty string, so getScreenTitle returns "" rather than null
        // and the toolbar is still updated.
        fun newInstance(title: String?) = ReadingListFragment().apply {
            arguments = Bundle().apply { putString("title_key", title.orEmpty()) }
        }
    }

    /**
     * Sends a page view only when shouldTrack accepts the data hash at the current time, then
     * records that hash and time for the next check.
     */
    private fun track(currentTrackedHash: Int) {
        val now = System.currentTimeMillis().milliseconds
        // The isInitialized check avoids an exception from reading the lateinit field before
        // injection has set it.
        if (lastTracked.value.shouldTrack(currentTrackedHash, now) && this::jpTracking.isInitialized) {
            val screen = getFragmentSimpleName()
            jpTracking.sendPageView(screen ?: "ReadingListFragment")
            lastTracked.value = LastTracked(currentTrackedHash, now)
        }
    }

    /**
     * A null result means an access-only render, used at creation, on resume and on access
     * changes; a non-null result also applies the sync status.
     */
    private fun renderState(
        binding: ReadingListBinding,
        result: SyncResult<ReadingListWithOffset>? = null
    ) {
        lifecycleScope.launch(Dispatchers.Main) {
            // Lack of access overrides any result: only the no-access panel is shown and the
            // refresh spinner is stopped.
            if (!viewModel.hasAccess()) {
                binding.constraintNoAccessContent.hideExtrasIfAuthorized { viewModel.accessStatus() }
                binding.loadingView.visibility = View.GONE
                binding.recyclerView.visibility = View.GONE
                binding.emptyView.visibility = View.GONE
                binding.noAccessView.visibility = View.VISIBLE
                binding.swipeRefresh.isRefreshing = false
                return@launch
            }

            if (result != null) {
                when (result.status) {
                    SyncResult.Status.ERROR -> {
                        // Only the loader is hidden; whichever list, empty or no-access panel was
                        // visible stays as it was.
                        this@ReadingListFragment.binding?.loadingView?.visibility = View.GONE
                        binding.swipeRefresh.isRefreshing = false
                        JPLog.logError(
                            tag = this@ReadingListFragment.getFragmentSimpleName(),
                            message = "Error fetching reading list data! ${result.throwable}",
                        )
                        return@launch
                    }

                    SyncResult.Status.LOADING -> {
                        // Uses the fragment's current binding, so nothing is changed if the view
                        // has been destroyed in the meantime.
                        this@ReadingListFragment.binding?.let { current ->
                            current.loadingView?.visibility = View.VISIBLE
                            current.recyclerView?.visibility = View.GONE
                            current.emptyView?.visibility = View.GONE
                            current.noAccessView?.visibility = View.GONE
                            // The spinner stays on because the return below skips the final
                            // isRefreshing = false.
                            current.swipeRefresh.isRefreshing = true
                        }
                        return@launch
                    }

                    SyncResult.Status.SUCCESS -> {
                        val data = result.data
                        // Success with null data changes no panel; only the spinner is turned off
                        // at the end.
                        if (data != null) {
                            adapter.addPage(data)
                            this@ReadingListFragment.binding?.let { current ->
                                current.loadingView.visibility = View.GONE
                                // The access state is only consulted when the adapter holds no
                                // items after this page was added.
                                if (adapter.hasItems()) {
                                    current.recyclerView.visibility = View.VISIBLE
                                    current.emptyView.visibility = View.GONE
                                    current.noAccessView.visibility = View.GONE
                                } else {
                                    // This inner coroutine runs after the outer block continues,
                                    // so track and the final spinner reset happen before the
                                    // access state is read.
                                    this@ReadingListFragment.lifecycleScope.launch(Dispatchers.Main) {
                                        when (viewModel.readAccessState()) {
                                            AccessState.IS_EMPTY -> {
                                                current.recyclerView.visibility = View.GONE
                                                current.emptyView.visibility = View.VISIBLE
                                                current.noAccessView.visibility = View.GONE
                                            }

                                            AccessState.UNAUTHORIZED -> {
                                                current.constraintNoAccessContent.hideExtrasIfAuthorized {
                                                    viewModel.accessStatus()
                                                }
                                                current.recyclerView.visibility = View.GONE
                                                current.emptyView.visibility = View.GONE
                                                current.noAccessView.visibility = View.VISIBLE
                                            }

                                            else -> {
                                                current.recyclerView.visibility = View.VISIBLE
                                                current.emptyView.visibility = View.GONE
                                                current.noAccessView.visibility = View.GONE
                                            }
                                        }
                                    }
                                }
                            }
                            // Tracks by the data's hash, so shouldTrack sees a new page as a
                            // different screen from one with the same contents.
                            track(data.hashCode())
                        }
                    }
                }
            } else {
                // With no sync result, the panel is chosen from the access state alone.
                binding.loadingView.visibility = View.GONE
                when (viewModel.readAccessState()) {
                    AccessState.IS_EMPTY -> {
                        binding.recyclerView.visibility = View.GONE
                        binding.emptyView.visibility = View.VISIBLE
                        binding.noAccessView.visibility = View.GONE
                    }

                    AccessState.UNAUTHORIZED -> {
                        binding.constraintNoAccessContent.hideExtrasIfAuthorized { viewModel.accessStatus() }
                        binding.recyclerView.visibility = View.GONE
                        binding.emptyView.visibility = View.GONE
                        binding.noAccessView.visibility = View.VISIBLE
                    }

                    else -> {
                        binding.recyclerView.visibility = View.VISIBLE
                        binding.emptyView.visibility = View.GONE
                        binding.noAccessView.visibility = View.GONE
                    }
                }
            }
            // Reached only by the success and null-result paths; error and loading return before
            // it.
            binding.swipeRefresh.isRefreshing = false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Only logs the view-model name; it runs on the view model's scope off the main thread.
        viewModel.viewModelScope.launch(Dispatchers.Default) {
            JPLog.logDebug(
                this@ReadingListFragment.getFragmentSimpleName(),
                "Initialising the ${viewModel.getViewModelName()}"
            )
        }
        val newBinding = ReadingListBinding.inflate(inflater, container, false)
        // Stored before the collectors below are started, because they read the field rather than
        // newBinding.
        binding = newBinding

        // The theme and toolbar are only changed when a title argument is present and the host is
        // an article-list activity.
        getScreenTitle()?.let { sectionTitle ->
            asArticleListActivity()?.apply {
                lifecycleScope.launch(Dispatchers.Main) {
                    applySectionTheme(
                        ContextCompat.getColor(
                            newBinding.root.context,
                            R.color.colorPrimary
                        )
                    )
                    updateToolbar(sectionTitle, false)
                }
            }
        }

        newBinding.recyclerView.also { recyclerView ->
            recyclerView.layoutManager =
                LinearLayoutManager(recyclerView.context)
            recyclerView.adapter = adapter
        }

        newBinding.swipeRefresh.also { swipeRefresh ->
            swipeRefresh.setColorSchemeResources(R.color.colorPrimary)
            swipeRefresh.setOnRefreshListener {
                // Pull-to-refresh reloads from the first page, online first.
                viewModel.loadPage(pageOffset = 0, loadType = ArticleLoader.ONLINE_WITH_FALLBACK)
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Both collectors are cancelled when the view drops below STARTED and start again when
            // it returns, so each return re-collects both flows.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.itemsFlow().collect { latestResult ->
                        launch(Dispatchers.Main) {
                            binding?.let { latestBinding ->
                                renderState(latestBinding, latestResult)
                            }
                        }
                    }
                }
                launch {
                    viewModel.accessDataFlow().collect { latestAccessData ->
                        if (accessData != null && accessData != latestAccessData) {
                            viewModel.loadPage(
                                pageOffset = 0,
                                loadType = ArticleLoader.ONLINE_WITH_FALLBACK
                            )
                        }
                        accessData = latestAccessData
                        launch(Dispatchers.Main) {
                            // After any access emission, the panels are re-rendered from access
                            // state alone.
                            binding?.let { latestBinding -> renderState(latestBinding) }
                        }
                    }
                }
            }
        }

        // The first load prefers stored content and falls back otherwise.
        viewModel.loadPage(pageOffset = 0, loadType = ArticleLoader.OFFLINE_WITH_FALLBACK)
        val itemTouchHelper = ItemTouchHelper(object : SwipeToRemoveCallback() {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // refreshHolderAsync runs first, so the access state read next reflects the swipe.
                // An empty result triggers an online reload of the first page before waiting on
                // the activity's sync.
                lifecycleScope.launch(Dispatchers.Main) {
                    (newBinding.recyclerView.adapter as? ReadingListAdapter)
                        ?.refreshHolderAsync(viewHolder)
                    if (viewModel.readAccessState() == AccessState.IS_EMPTY) {
                        viewModel.loadPage(
                            pageOffset = 0,
                            loadType = ArticleLoader.ONLINE_WITH_FALLBACK
                        )
                    }
                    this@ReadingListFragment.asArticleListActivity()?.waitForSync()
                }
            }
        })

        // At this point binding is the same object as newBinding, so the helper is attached to the
        // new list.
        itemTouchHelper.attachToRecyclerView(binding?.recyclerView)

        // The login action of the no-access sheet is passed the activity reference and forwarded
        // to the view model.
        newBinding.constraintNoAccessContent.showNoAccessSheet(null) { activityReference ->
            viewModel.login(activityReference = activityReference)
        }

        newBinding.constraintEmptyContent.showReadingListEmptySheet()
        // Renders once from access state so a panel is visible before any flow result arrives.
        renderState(newBinding)
        return newBinding.root
    }

    override fun onDestroyView() {
        // The adapter outlives the view, so it is detached here and attached again to the next
        // view's RecyclerView.
        binding?.recyclerView?.apply {
            adapter = null
            layoutManager = null
        }
        binding = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Re-checks access on every resume, since it may have changed while the fragment was not
        // showing.
        binding?.let { renderState(binding = it) }
        asArticleListActivity()?.onReadingListShown(fragment = this)
        // Runs after the host activity has been told the reading list is shown.
        adapter.refresh()
    }

    private fun getScreenTitle(): String? = arguments?.getString("title_key")
}
