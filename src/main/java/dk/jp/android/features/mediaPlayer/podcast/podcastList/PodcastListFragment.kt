/*
 * Shows a podcast program's episodes as a list. newInstance stores the title and program slug in
 * the fragment arguments, and onCreate reads them back. onCreateView inflates the list and
 * attaches the shared adapter. It then feeds the view model's episode flow into that adapter,
 * starts loading the program and restyles the host's toolbar. onDestroyView detaches the adapter
 * before dropping the binding.
 */
package dk.jp.android.features.mediaPlayer.podcast.podcastList

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import dagger.hilt.android.AndroidEntryPoint
import dk.jp.android.features.shared.BaseFragment
import dk.jp.common.JPLog
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.util.AnalyticsFacade
import app.util.getFragmentSimpleName
import app.util.getViewModelName
import dk.jp.android.R.color as ColorResources
import databinding.PodcastListBinding
import ui.PodcastContentAdapter
import ui.PodcastViewModel

@AndroidEntryPoint(BaseFragment::class)
class PodcastListFragment : Hilt_PodcastListFragment() {

    private var podcastListId: String? = null
    private var title: String? = null
    private val viewModel: PodcastViewModel by viewModels()
    /**
     * One adapter lives for the whole fragment, across view recreations. onCreateView reattaches
     * it each time, and onDestroyView detaches it.
     */
    private val adapter =
        PodcastContentAdapter()

    private var binding: PodcastListBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These keys must match the ones written in newInstance. Without arguments, both fields
        // stay null, so nothing loads and the toolbar is left alone.
        podcastListId = arguments?.getString("PODCAST_LIST_ID_BUNDLE_KEY")
        title= arguments?.getString("title_key")

    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        viewModel.viewModelScope.launch(Dispatchers.Default) {
            JPLog.logDebug(getFragmentSimpleName(), "Initializing ${viewModel.getViewModelName()}")
        }

        val viewBinding = PodcastListBinding.inflate(inflater, container, false).apply {
            with(recyclerView) {
                layoutManager = LinearLayoutManager(context)
                adapter = this@PodcastListFragment.adapter
            }
        }
        binding = viewBinding

        // Collection follows the view lifecycle and pauses below STARTED. Each emission replaces
        // the adapter's content and sends one page view.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.episodesFlow.flowWithLifecycle(lifecycle, Lifecycle.State.STARTED)
                .collect {
                    launch(Dispatchers.Main) {
                        adapter.podcastListContent = it
                        // jpTracking is a lateinit injected field, so this check avoids an access
                        // exception before injection.
                        if (::jpTracking.isInitialized)
                            jpTracking.sendPageView(getFragmentSimpleName() ?: "PodcastListFragment")
                    }
                }
        }

        podcastListId?.let { id ->
            lifecycleScope.launch {
                viewModel.loadProgram(id)
            }
            val mTitle = this.title

            articleListActivity?.apply {
                lifecycleScope.launch(Dispatchers.Main) {
                    applySectionTheme(
                        ContextCompat.getColor(
                            viewBinding.root.context,
                            ColorResources.colorPrimary
                        )
                    )
                    updateToolbar(mTitle, false)
                }
            }
        }

        return viewBinding.root
    }

    override fun onDestroyView() {
        // The adapter outlives the view, so clearing it here breaks the RecyclerView's hold on it
        // once the view is destroyed.
        binding?.recyclerView?.let {
            it.layoutManager =
                null
            it.adapter = null
        }
        binding = null
        super.onDestroyView()
    }

    /**
     * The state is passed to the adapter unchanged.
     */
    fun setPlaybackState(state: Int) {
        adapter.updateProgress(state)
    }

    companion object Factory {
        /**
         * programSlug is read back as podcastListId in onCreate. A null title simply leaves the
         * toolbar title null.
         */
        fun newInstance(
            title: String?,
            programSlug: String
        ): PodcastListFragment {
            return PodcastListFragment().apply {
                arguments = Bundle().apply {
                    putString("title_key", title)
                    putString(
                        "PODCAST_LIST_ID_BUNDLE_KEY",
                        programSlug
                    )
                }
            }
        }
    }
    @Inject
    lateinit var jpTracking: AnalyticsFacade
}
