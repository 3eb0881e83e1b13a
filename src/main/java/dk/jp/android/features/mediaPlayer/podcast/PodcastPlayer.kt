package dk.jp.android.features.mediaPlayer.podcast

import android.content.Context
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import app.analytics2.PlaybackStore
import app.model.PlaybackEntry
import app.model.PlaybackSession
import app.model.PlaybackTime
import app.session.SessionManager
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import dk.jp.android.features.mediaPlayer.podcast.entities.jppolAudio.JPPolAudioPodcastEpisode
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The podcast playback: an ExoPlayer behind a media session, so the system's media controls reach
 * it as the player panel's buttons do. The activity reads its metadata and playback state in the
 * session's terms, and hears of each change through [onChange].
 *
 * Listening is recorded for the audio analytics: one session per episode played, one entry per
 * stretch of playing, and the last playback time. Stopping ends the sessions and uploads them
 * (the activity's SessionManager, started with the app).
 */
class PodcastPlayer(
    context: Context,
    private val sessionManager: SessionManager,
    private val onChange: () -> Unit,
) : MediaSessionCompat.Callback(), Player.Listener {

    private val player = ExoPlayer.Builder(context).build().also { it.addListener(this) }
    private val session = MediaSessionCompat(context, "PodcastPlayer").also { it.setCallback(this) }
    private val store = PlaybackStore.create(context)

    /** The stored records change in the order the player's events came. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val writes = Mutex()
    private var listening: PlaybackSession? = null

    var metadata: MediaMetadataCompat? = null
        private set
    var playbackState: PlaybackStateCompat? = null
        private set

    /** Plays an episode from its audio address, in place of the one playing. */
    fun play(episode: JPPolAudioPodcastEpisode, audioUrl: String) {
        record(playing = false)
        listening = PlaybackSession("${episode.episodeKey}:${UUID.randomUUID()}")
        metadata = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, episode.episodeKey)
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, episode.headline)
            .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, episode.imageLink)
            .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, episode.image)
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, episode.durationMillis)
            .build()
            .also(session::setMetadata)
        session.isActive = true
        player.setMediaItem(MediaItem.fromUri(audioUrl))
        player.prepare()
        player.play()
    }

    override fun onPlay() = player.play()

    override fun onPause() = player.pause()

    override fun onRewind() = player.seekBack()

    override fun onFastForward() = player.seekForward()

    override fun onSeekTo(pos: Long) = player.seekTo(pos)

    /** Stops and forgets the episode; the listening sessions end and are uploaded. */
    override fun onStop() {
        record(playing = false)
        listening = null
        player.stop()
        player.clearMediaItems()
        session.isActive = false
        scope.launch {
            writes.withLock {
                sessionManager.endAllSessions()
                sessionManager.flushSessions()
            }
        }
    }

    override fun onEvents(player: Player, events: Player.Events) = update()

    /** Publishes the player's state and position, records them and tells the activity. */
    fun update() {
        val state = when (player.playbackState) {
            Player.STATE_IDLE -> if (player.playerError != null) PlaybackStateCompat.STATE_ERROR else PlaybackStateCompat.STATE_NONE
            Player.STATE_ENDED -> PlaybackStateCompat.STATE_STOPPED
            else -> if (player.playWhenReady) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
        }
        playbackState = PlaybackStateCompat.Builder()
            .setActions(ACTIONS)
            .setState(state, player.currentPosition, 1f)
            .build()
            .also(session::setPlaybackState)
        record(playing = state == PlaybackStateCompat.STATE_PLAYING)
        onChange()
    }

    /** A stretch of listening opens when playing starts and closes, at the position then, when it stops. */
    private fun record(playing: Boolean) {
        val current = listening ?: return
        val time = PlaybackTime(System.currentTimeMillis(), player.currentPosition)
        val open = current.events.lastOrNull()?.takeIf { it.isOpen }
        val changed = when {
            playing && open == null -> current.copy(events = current.events + PlaybackEntry(UUID.randomUUID().toString()))
            !playing && open != null ->
                current.copy(events = current.events.dropLast(1) + open.copy(time = time.timestamp, seconds = time.durationMillis / 1000.0))
            else -> null
        }
        changed?.let { listening = it }
        scope.launch {
            writes.withLock {
                store.savePlaybackTime(time)
                changed?.let { store.savePlaybackSession(it) }
            }
        }
    }

    fun release() {
        player.release()
        session.release()
    }

    private companion object {
        const val ACTIONS = PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
            PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP or PlaybackStateCompat.ACTION_REWIND or
            PlaybackStateCompat.ACTION_FAST_FORWARD or PlaybackStateCompat.ACTION_SEEK_TO
    }
}
