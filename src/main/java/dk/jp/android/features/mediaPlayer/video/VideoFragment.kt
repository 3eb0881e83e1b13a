/*
 * Plays one video, whose URL comes from the arguments bundle, in a full-screen dialog using a
 * lazily built ExoPlayer. onCreateView inflates the layout, then, in a main-thread coroutine, sets
 * up the player view, loads and prepares the media, seeks, starts playback and attaches the player
 * to the view. onPause saves the playWhenReady flag and pauses, and onResume restores it. Reaching
 * STATE_ENDED or tapping the stop control calls removeFragment, and onDestroy stops and releases
 * the player the view holds.
 */
package dk.jp.android.features.mediaPlayer.video

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import databinding.VideoFragmentBinding
import dk.jp.android.R
import dk.jp.android.utils.FullscreenDialogFragment
import dk.jp.common.JPLog
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.util.getFragmentSimpleName
import app.util.parseUriOrNull

class VideoFragment : FullscreenDialogFragment() {

    private lateinit var videoPlayerView: StyledPlayerView
    /**
     * Built once, on first access. Lazy caches a null result too, so if no context was attached at
     * that moment the player stays null for this fragment.
     */
    private val playerLazy: ExoPlayer? by lazy { createPlayer() }

    private var _binding: VideoFragmentBinding? = null

    /**
     * Starts true, so a resume that comes before any pause starts playback.
     */
    private val playWhenReadyState = atomic(true)

    /**
     * Null until the onCreateView coroutine sets videoPlayerView, or when the view's player is not
     * an ExoPlayer.
     */
    private fun getViewPlayer(): ExoPlayer? =
        if (::videoPlayerView.isInitialized) videoPlayerView.player as? ExoPlayer else null

    private fun getPlayer(): ExoPlayer? = playerLazy

    fun getVideoUrl(): String? = arguments?.getString("url_key")

    private fun createPlayer(): ExoPlayer? {
        val contextApp = this.context?.applicationContext ?: return null
        return ExoPlayer.Builder(contextApp).build()
    }

    /**
     * Launched on the main dispatcher, so the change runs after the current main-thread task
     * finishes. A player in an error state is prepared again before the flag is set, so playback
     * can retry.
     */
    private fun setPlayWhenReady(player: ExoPlayer, playWhenReady: Boolean) {
        lifecycleScope.launch(Dispatchers.Main) {
            if (player.playerError != null)
                player.prepare()
            player.playWhenReady = playWhenReady
        }
    }

    /**
     * Each call adds another listener. With a null or unparseable URL, no media is set and
     * prepare() is skipped, but the listener is still added.
     */
    private fun ExoPlayer.loadMedia(videoUrl: String?): ExoPlayer {
        val player = this
        if (videoUrl != null) {
            val videoUri = videoUrl.parseUriOrNull()
            if (videoUri != null) {
                val mediaItem = MediaItem.fromUri(videoUri)
                // A failure is reported with the URL as a custom key, and prepare() still runs
                // afterwards.
                try {
                    player.setMediaItem(mediaItem) // Replace any media items in the queue with the specified items and reset the playlist.
                } catch (e: Exception) {
                    Firebase.crashlytics.run {
                        this.setCustomKey("videoUrl", videoUrl)
                        JPLog.logCrash(this, this@VideoFragment.getFragmentSimpleName(), e.fillInStackTrace())
                    }
                }
                player.prepare() // Prepares the player.
            }
        }
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Receiving STATE_ENDED closes the fragment.
                if (playbackState == Player.STATE_ENDED) {
                    removeFragment()
                }
                super.onPlaybackStateChanged(playbackState)
            }
        })
        return player
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = VideoFragmentBinding.inflate(inflater, container, false)
        _binding = binding

        lifecycleScope.launch(Dispatchers.Main) {
            binding.frame.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH)
            // 5 / 3f is float division, about 1.667. With RESIZE_MODE_FIXED_WIDTH the height
            // follows from the width, so a 1080 px wide frame is about 648 px tall.
            binding.frame.setAspectRatio(5 / 3f)
            videoPlayerView = binding.playerView
            videoPlayerView.setKeepContentOnPlayerReset(true)
            binding.playerView.findViewById<View>(R.id.exo_stop)?.setOnClickListener {
                removeFragment()
            }

            // If no player could be built, nothing is loaded, and the view gets a null player
            // below.
            getPlayer()?.let { oldPlayer ->
                val newPlayer = oldPlayer.loadMedia(getVideoUrl())
                // Both setPlayWhenReady calls only queue coroutines, so seekTo(position) runs before
                // either of them.
                setPlayWhenReady(newPlayer, false)
                // Reads the view's player, which is only assigned further down, so on first
                // creation this yields 0. Negative positions are also clamped to 0.
                val position = if ((getViewPlayer()?.currentPosition
                        ?: 0L) > 0) (getViewPlayer()?.currentPosition ?: 0L) else 0L
                newPlayer.seekTo(position)
                setPlayWhenReady(newPlayer, true)
            }
            videoPlayerView.player = getPlayer()
        }

        return binding.root
    }

    /**
     * Stops and releases only the player reached through the view, so nothing is released if the
     * coroutine in onCreateView never attached one.
     */
    override fun onDestroy() {
        getViewPlayer()?.let { player ->
            player.stop()
            player.release()
        }
        super.onDestroy()
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }

    override fun onPause() {
        // Recorded before pausing so onResume restores the earlier playWhenReady.
        playWhenReadyState.value = getPlayer()?.playWhenReady == true
        // Pauses through a queued coroutine, so the pause takes effect after onPause returns.
        getPlayer()?.let { setPlayWhenReady(it, false) }
        super.onPause()
    }

    override fun onResume() {
        getPlayer()?.let { setPlayWhenReady(it, playWhenReadyState.value) }
        super.onResume()
    }

    companion object {
        /**
         * Stores the URL under the same key that getVideoUrl reads.
         */
        fun newInstance(stringUrl: String): VideoFragment {
            val myFragment = VideoFragment()
            val args = Bundle()
            args.putString("url_key", stringUrl)
            myFragment.arguments = args
            return myFragment
        }
    }
}
