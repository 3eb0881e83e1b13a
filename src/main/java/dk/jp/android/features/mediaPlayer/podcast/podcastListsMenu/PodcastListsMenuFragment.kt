/*
 * Shows a list of podcast programs for one menu section, which arrives as a parcelable in the
 * fragment arguments. When the section's origin is JPPOL_AUDIO, its children's URLs are mapped to
 * playlist URLs, and each playlist is fetched and decoded on the IO dispatcher. populateAdapter
 * does not wait for these downloads: it hands each pending Deferred to a list item and replaces
 * the adapter contents at once. The adapter lives as long as the fragment; it is attached to each
 * new RecyclerView in onViewCreated and detached in onDestroyView.
 */
package dk.jp.android.features.mediaPlayer.podcast.podcastListsMenu

import app.article.viewmodel.ArticleContentAdapter as PodcastListsAdapter
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.serialization.CacheHit
import app.serialization.SerializationInterface as CacheLookup
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dagger.hilt.android.AndroidEntryPoint
import databinding.PodcastListsMenuBinding
import dk.jp.android.app.JpApplication
import dk.jp.android.entities.audio.jppolAudio.program.JPPolAudioProgram
import dk.jp.android.entities.capi.menu.SectionsItem
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastOrigin
import dk.jp.android.features.shared.BaseFragment
import dk.jp.common.JPLog
import app.content.items.DeferredPodcastListContentItem as PodcastProgramItem
import javax.inject.Inject
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import app.network.HttpClientHolder
import app.network.RequestHelper
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.closeQuietly
import app.audio.AudioUrlProvider
import dk.jp.android.R
import app.util.AppServices

@AndroidEntryPoint(BaseFragment::class)
class PodcastListsMenuFragment : Hilt_PodcastListsMenuFragment() {
    @Inject
    lateinit var podcastUrlProvider: AudioUrlProvider

    @Inject
    lateinit var serializerProvider: CacheLookup

    companion object {
        /**
         * Bundle key shared by newInstance and onCreate, so the menu item round-trips through the
         * arguments.
         */
        const val podcastMenuItemKey = "PODCAST_LISTS_MENUITEM_BUNDLE_KEY"

        fun newInstance(podcastMenuitem: SectionsItem): PodcastListsMenuFragment {
            val fragment = PodcastListsMenuFragment()
            val bundle = Bundle()
            bundle.putParcelable(podcastMenuItemKey, podcastMenuitem)
            fragment.arguments = bundle
            return fragment
        }
    }
    private var menuItem: SectionsItem? = null

    private var binding: PodcastListsMenuBinding? = null
    private var adapter: PodcastListsAdapter = PodcastListsAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From API 33 the typed getParcelable overload is used, and older levels use the
        // deprecated untyped one. menuItem stays null if the entry is missing, which later leaves
        // the list empty.
        menuItem = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable(podcastMenuItemKey, SectionsItem::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments?.getParcelable(podcastMenuItemKey)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = PodcastListsMenuBinding.inflate(inflater, container, false)
        // binding was assigned on the line above, so the non-null assertion holds here.
        return binding?.root!!
    }

    override fun onDestroyView() {
        // The adapter field outlives the view, so the adapter and layout manager are detached
        // before the binding is dropped. onViewCreated reattaches the adapter to the next view.
        binding?.recyclerView?.apply {
            this.adapter = null
            this.layoutManager = null
        }
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.recyclerView?.apply {
            this.layoutManager = LinearLayoutManager(this.context)
            this.adapter = this@PodcastListsMenuFragment.adapter
        }
        // The title and theme colour are set only when there is an article list activity and the
        // menu item yields a display title. This work is posted to the activity's lifecycle scope
        // on the main dispatcher.
        articleListActivity?.let { activity ->
            menuItem?.getDisplayTitle(context)?.let { title ->
                activity.lifecycleScope.launch(Dispatchers.Main) {
                    activity.applySectionTheme(ContextCompat.getColor(activity, R.color.colorPrimary))
                    activity.updateToolbar(title, false)
                }
            }
        }
        populateAdapter(menuItem?.getPodcastOrigin(), menuItem?.children)
    }

    private fun populateAdapter(podcastOrigin: PodcastOrigin?, podcastShows: List<SectionsItem>?) {
        // The adapter is read back from the RecyclerView, so this returns without changing the
        // list when the view is gone.
        val listAdapter = binding?.recyclerView?.adapter as? PodcastListsAdapter ?: return

        val items = mutableListOf<PodcastProgramItem>()

        when (podcastOrigin) {
            PodcastOrigin.JPPOL_AUDIO -> {
                podcastShows?.let { list ->
                    val set = buildSet {
                        for (show in list) {
                            show.url?.let { add(it) }
                        }
                    }
                    // runBlocking waits only for loadPrograms to build the Deferred list. The
                    // downloads run in their own scope and may still be unfinished when the items
                    // are created.
                    val deferrals = runBlocking {
                        loadPrograms(set)
                    }

                    fun programOf(deferredProgram: Deferred<JPPolAudioProgram?>): Deferred<JPPolAudioProgram?> {
                        return deferredProgram
                    }

                    for (deferredProgram in deferrals.orEmpty()) {
                        items.add(
                            PodcastProgramItem(deferredProgram) {
                                programOf(deferredProgram)
                            }
                        )
                    }
                }
            }
            // A null origin, as when menuItem is missing, adds nothing, so the assignment below
            // clears the list.
            null -> {}
        }

        listAdapter.contentItems = items
        listAdapter.notifyDataSetChanged()
    }

    /**
     * Returns null for a null set. An id whose playlist URL is null, or whose launch throws, is
     * dropped by mapNotNull, so the result can be shorter than the set.
     */
    private suspend fun loadPrograms(programList: Set<String>?): List<Deferred<JPPolAudioProgram?>>? = coroutineScope {
        programList?.mapNotNull { programId ->
            podcastUrlProvider.getPlaylistUrl(programId)?.let { playlistUrl ->
                try {
                    // The async runs in a fresh CoroutineScope rather than in the surrounding
                    // coroutineScope, so loadPrograms returns without waiting for it.
                    CoroutineScope(EmptyCoroutineContext).async(Dispatchers.IO) {
                        val lookup = AppServices(JpApplication.context).service
                        val crashlytics = Firebase.crashlytics
                        var response: Response? = null
                        return@async try {
                            val request = RequestHelper.prepare(Request.Builder(), null, null).url(playlistUrl).build()
                            response = HttpClientHolder.okHttpClient().newCall(request).execute()

                            val body = response.body?.string()
                            // Without a CacheHit there is no Json to decode with. The exception
                            // thrown here is caught below, logged with the URL, and becomes a null
                            // program after the request has already run.
                            if (lookup !is CacheHit) {
                                throw IllegalArgumentException()
                            }
                            val json = lookup.json
                            // A null or blank body gives null without logging. A body that fails
                            // to decode is logged with the URL as a Crashlytics key and also gives
                            // null.
                            body
                                ?.takeUnless { it.isBlank() }
                                ?.let { jsonString ->
                                    try {
                                        json.decodeFromString(JPPolAudioProgram.serializer(), jsonString)
                                    } catch (exception: Exception) {
                                        crashlytics.setCustomKey("url", playlistUrl.toString())
                                        JPLog.logCrash(crashlytics, "downloadClassAsync()", exception, "")
                                        null
                                    }
                                }
                        } catch (exception: Exception) {
                            crashlytics.setCustomKey("url", playlistUrl.toString())
                            JPLog.logCrash(crashlytics, "downloadClassAsync", exception.fillInStackTrace(), "")
                            null
                        } finally {
                            // The body and response are closed even when reading or decoding
                            // throws.
                            response?.body?.closeQuietly()
                            response?.closeQuietly()
                        }
                    }
                } catch (exception: Exception) {
                    // This catch sees only errors raised while starting the coroutine. Errors
                    // inside it are handled in the async block.
                    JPLog.logCrash(
                        Firebase.crashlytics,
                        tag,
                        exception,
                        "getJPPolAudioProgramsFromSet is failing for programId: $programId, url: $playlistUrl"
                    )
                    null
                }
            }
        }
    }
}
