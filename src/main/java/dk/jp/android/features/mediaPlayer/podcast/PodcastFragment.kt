/*
 * Shows podcast player controls: artwork, title and play/pause, rewind, fast-forward, stop and
 * replay buttons that call into articleListActivity. When the view is created it pulls the current
 * metadata and playback state from articleListActivity and feeds them through onMetadataChanged
 * and onPlaybackStateChanged, which also serve as public entry points for later updates. A
 * main-thread Handler drives requestRefresh, a 600 ms tick that asks the activity to sync playback
 * state. The atomic playingState flag decides whether each tick reschedules itself. onPause clears
 * the flag, while onResume and a playing state set it and start the ticks.
 */
package dk.jp.android.features.mediaPlayer.podcast

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import app.image.loadImage
import app.util.AnalyticsFacade
import app.util.getFragmentSimpleName
import app.util.nonBlankOrNull
import dagger.hilt.android.AndroidEntryPoint
import dk.jp.android.features.shared.BaseFragment
import kotlinx.atomicfu.atomic
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds
import dk.jp.android.R.drawable as DrawableRes
import databinding.FragmentPodcastBinding

/**
 * Hilt generates Hilt_PodcastFragment as a subclass of BaseFragment and injects jpTracking through
 * it.
 */
@AndroidEntryPoint(BaseFragment::class)
class PodcastFragment : Hilt_PodcastFragment() {

    @Inject
    lateinit var jpTracking: AnalyticsFacade

    private var binding: FragmentPodcastBinding? = null

    /**
     * Starts at -1 ms until onMetadataChanged sets it from METADATA_KEY_DURATION.
     */
    private var duration = (-1).milliseconds

    /**
     * Remembers the media id a page view was last sent for, so repeated metadata for the same item
     * sends only one page view.
     */
    private var currentMediaId: String? = null

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Atomic compareAndSet(false, true) lets only the caller that flips the flag start a
     * self-rescheduling tick chain.
     */
    private val playingState = atomic(false)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val theBinding = FragmentPodcastBinding.inflate(inflater, container, false)
        binding = theBinding
        theBinding.previousButton.setOnClickListener { articleListActivity?.rewindPodcast() }
        theBinding.nextButton.setOnClickListener { articleListActivity?.fastForwardPodcast() }
        theBinding.stopButton.setOnClickListener { articleListActivity?.stopPodcast() }
        theBinding.replayButton.setOnClickListener {
            // replayPodcast runs in a main-dispatcher coroutine tied to this fragment's lifecycle.
            lifecycleScope.launch(Dispatchers.Main) {
                articleListActivity?.replayPodcast()
            }
        }
        // Seeds the view from the activity's current metadata and playback state rather than
        // waiting for the next update. Either value may be null and is then skipped.
        lifecycleScope.launch(Dispatchers.Main) {
            articleListActivity?.let {
                val metadata = it.getMediaMetadata()
                if (metadata != null) {
                    onMetadataChanged(metadata)
                }
                val playbackState = it.getPlaybackState()
                if (playbackState != null) {
                    onPlaybackStateChanged(playbackState)
                }
            }
        }
        return theBinding.root
    }

    // polls the playback state every 600 ms while playing
    fun requestRefresh(): Boolean {
        // Returns whether the tick was queued. Each tick syncs the playback state when
        // playback is paused or playing. It reschedules only while playingState is true.
        return handler.postDelayed({
            articleListActivity?.also {
                val playbackState = it.getPlaybackState()?.state
                if (playbackState == PlaybackStateCompat.STATE_PAUSED || playbackState == PlaybackStateCompat.STATE_PLAYING) {
                    // The sync runs in the activity's lifecycleScope, not this fragment's, so it
                    // is not tied to this fragment's lifecycle.
                    it.lifecycleScope.launch(Dispatchers.Main) {
                        it.syncPlaybackState()
                    }
                }
            }
            // The flag is read after the tick's work, so clearing it lets the current tick finish
            // and stops the next one from being queued.
            if (playingState.value) {
                requestRefresh()
            }
        }, 600)
    }

    fun onMetadataChanged(mediaMetadataCompat: MediaMetadataCompat) {
        lifecycleScope.launch(Dispatchers.Main) {
            // A missing or blank media id skips the whole update, including artwork, title and
            // duration.
            mediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
                ?.takeUnless { it.isBlank() }
                ?.also { mediaId ->
                    if (::jpTracking.isInitialized && mediaId != currentMediaId) {
                        currentMediaId = mediaId
                        jpTracking.sendPageView(this@PodcastFragment.getFragmentSimpleName())
                    }
                    // binding is read once; when it is null the artwork and title steps are
                    // skipped, while currentMediaId and duration still update. Each value prefers
                    // its primary key (ART_URI, TITLE) and falls back to the display key only when
                    // the primary is null or blank.
                    val theBinding = binding
                    (mediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_ART_URI)
                        ?.nonBlankOrNull()
                        ?: mediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI)?.nonBlankOrNull())
                        ?.also { url ->
                            theBinding?.artImage?.let { imageView ->
                                imageView.loadImage(url)
                            }
                        }
                    (mediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
                        ?.nonBlankOrNull()
                        ?: mediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)?.nonBlankOrNull())
                        ?.also {
                            theBinding?.titleText?.text = it
                        }
                    // getLong gives 0 for an absent key, so duration becomes 0 ms in that case.
                    duration = mediaMetadataCompat.getLong(MediaMetadataCompat.METADATA_KEY_DURATION).milliseconds
                }
        }
    }

    fun onPlaybackStateChanged(playbackStateCompat: PlaybackStateCompat) {
        lifecycleScope.launch(Dispatchers.Main) {
            // State changes that arrive while no view exists are dropped.
            binding?.also { theBinding ->
                if (playbackStateCompat.state == PlaybackStateCompat.STATE_PLAYING) {
                    // Starts polling only when playingState.compareAndSet(false, true) returns true.
                    if (playingState.compareAndSet(false, true)) {
                        requestRefresh()
                    }
                    // While playing, the button shows the pause icon and a click pauses. The
                    // listener is replaced on every state change so it matches the icon.
                    theBinding.playPauseButton.also {
                        it.setImageResource(DrawableRes.ic_podcast_pause)
                        it.setOnClickListener {
                            articleListActivity?.pausePodcast()
                        }
                    }
                } else {
                    // Any non-playing state, such as paused, stopped or buffering, clears the
                    // flag, so the tick chain stops after its current tick.
                    playingState.value = false
                    theBinding.playPauseButton.also {
                        it.setImageResource(DrawableRes.ic_podcast_play)
                        it.setOnClickListener {
                            articleListActivity?.playPodcast()
                        }
                    }
                    // Queues one more tick. With the flag false it does not reschedule, so a
                    // paused state is synced once.
                    requestRefresh()
                }

            }
        }
    }

    override fun onDestroyView() {
        // Queues a further tick and syncs at once before the binding is dropped. The tick uses
        // only articleListActivity and the flag, not the binding.
        requestRefresh()
        articleListActivity?.syncPlaybackState()
        binding = null

        super.onDestroyView()
    }

    override fun onPause() {
        // Clearing the flag lets a running tick chain end after its current tick.
        playingState.value = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The flag is set whatever the actual playback state is; a non-playing state delivered to
        // onPlaybackStateChanged clears it again.
        if (playingState.compareAndSet(false, true)) {
            requestRefresh()
        }
    }
}
