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
import app.image.ImageLoader
import app.util.AnalyticsFacade
import app.util.FragmentUtils
import app.util.nonBlankOrNull
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds
import dk.jp.android.R.drawable as DrawableRes
import qh.FragmentPodcastBinding

@AndroidEntryPoint
class PodcastFragment : Hilt_PodcastFragment() {

    @Inject
    lateinit var jpTracking: AnalyticsFacade

    private var binding: FragmentPodcastBinding? = null

    /**
     * Negative until metadata sets it.
     */
    private var duration = (-1).milliseconds

    /**
     * Tracks the last reported id, so a page view is sent once per item and not on every metadata
     * update.
     */
    private var currentMediaId: String? = null

    private val handler = Handler(Looper.getMainLooper())

    private val playingState = eo.b_2.a(false)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val theBinding = FragmentPodcastBinding.inflate(inflater, container, false)
        binding = theBinding
        theBinding.previousButton.setOnClickListener { getArticleListActivity()?.clearAndFinishAlt() }
        theBinding.nextButton.setOnClickListener { getArticleListActivity()?.clearAndFinish() }
        theBinding.stopButton.setOnClickListener { getArticleListActivity()?.clearAndFinishAlt3() }
        theBinding.replayButton.setOnClickListener {
            lifecycleScope.launch(Dispatchers.Main) {
                getArticleListActivity()?.resetToFrontpage()
            }
        }
        // Fills the new views from the activity's current metadata and playback state instead of
        // waiting for the next change.
        lifecycleScope.launch(Dispatchers.Main) {
            getArticleListActivity()?.let {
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
        // Returns whether the tick was queued. Each tick queries the service reference when
        // playback is paused or playing. It reschedules only while playingState.c() is true.
        return handler.postDelayed({
            getArticleListActivity()?.also {
                val playbackState = it.getPlaybackState()?.state
                if (playbackState == PlaybackStateCompat.STATE_PAUSED || playbackState == PlaybackStateCompat.STATE_PLAYING) {
                    it.lifecycleScope.launch(Dispatchers.Main) {
                        it.getServiceReference()
                    }
                }
            }
            if (playingState.c()) {
                requestRefresh()
            }
        }, 600)
    }

    fun onMetadataChanged(mediaMetadataCompat: MediaMetadataCompat) {
        lifecycleScope.launch(Dispatchers.Main) {
            mediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
                ?.takeUnless { it.isBlank() }
                ?.also { mediaId ->
                    if (::jpTracking.isInitialized && mediaId != currentMediaId) {
                        currentMediaId = mediaId
                        jpTracking.sendPageView(FragmentUtils.getFragmentSimpleName(this@PodcastFragment) ?: "PodcastFragment")
                    }
                    // Art and title fall back to the display keys when the primary key is null or
                    // blank. The views are left unchanged if both are empty or the view is gone.
                    val theBinding = binding
                    (mediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_ART_URI)
                        ?.nonBlankOrNull()
                        ?: mediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI)?.nonBlankOrNull())
                        ?.also { url ->
                            theBinding?.artImage?.let { imageView ->
                                ImageLoader.loadImage(imageView, url)
                            }
                        }
                    (mediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
                        ?.nonBlankOrNull()
                        ?: mediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)?.nonBlankOrNull())
                        ?.also {
                            theBinding?.titleText?.text = it
                        }
                    // getLong returns 0 for a missing key, so duration becomes zero rather than
                    // staying negative.
                    duration = mediaMetadataCompat.getLong(MediaMetadataCompat.METADATA_KEY_DURATION).milliseconds
                }
        }
    }

    fun onPlaybackStateChanged(playbackStateCompat: PlaybackStateCompat) {
        lifecycleScope.launch(Dispatchers.Main) {
            // State updates that arrive after onDestroyView are ignored.
            binding?.also { theBinding ->
                if (playbackStateCompat.state == PlaybackStateCompat.STATE_PLAYING) {
                    // Starts polling only when playingState.a(false, true) returns true.
                    if (playingState.a(false, true)) {
                        requestRefresh()
                    }
                    theBinding.playPauseButton.also {
                        it.setImageResource(DrawableRes.ic_podcast_pause)
                        it.setOnClickListener {
                            getArticleListActivity()?.clearServiceAndFinish()
                        }
                    }
                } else {
                    playingState.d(false)
                    theBinding.playPauseButton.also {
                        it.setImageResource(DrawableRes.ic_podcast_play)
                        it.setOnClickListener {
                            getArticleListActivity()?.clearAndFinishAlt2()
                        }
                    }
                    // Any non-playing state still schedules one more tick after the flag is reset.
                    requestRefresh()
                }

            }
        }
    }

    override fun onDestroyView() {
        // The queued tick uses only the activity, not the binding, so it can still run after the
        // binding is cleared below.
        requestRefresh()
        getArticleListActivity()?.syncPlaybackState()
        binding = null

        super.onDestroyView()
    }

    override fun onPause() {
        playingState.d(false)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Paired with the reset in onPause, so polling can restart on resume.
        if (playingState.a(false, true)) {
            requestRefresh()
        }
    }
}
