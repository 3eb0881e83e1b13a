/*
 * Checks that starting the session manager uploads stored audio playback sessions to the test
 * backend. Each test first fills the playback store with two sessions and a last playback time,
 * then calls initialize with a key. It then compares what the backend received with what is left
 * in the store. With the build's key, the upload is expected to go through and the store to be
 * emptied. With another key, nothing is expected to arrive, and the kept session should go up on
 * the next start with the right key.
 */
package dk.jp.android

import app.analytics2.PlaybackStore
import app.model.ClientInfo
import app.model.Environment
import app.model.PlaybackEntry
import app.model.PlaybackSession
import app.model.PlaybackTime
import app.session.SessionManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The audio analytics at a start: what was stored of the listening is ended and uploaded, signed with the key. */
@RunWith(RobolectricTestRunner::class)
class AudioAnalyticsTest {
    private val app = TestApp()
    private val context = RuntimeEnvironment.getApplication()
    private val store = PlaybackStore.create(context)

    @After
    fun stop() = app.stop()

    /** The store holds an open stretch of listening, a session without any, and the last playback time. */
    private fun storeListening() = runBlocking {
        // Sessions left by an earlier test are removed first, so the assertions see only s1 and
        // s2; when getSessions returns null, nothing is removed.
        store.getSessions()?.let { sessions -> store.removeSessions(sessions.map { it.id }) }
        store.savePlaybackSession(PlaybackSession("s1", listOf(PlaybackEntry("e1", 10, 1.0), PlaybackEntry("e2"))))
        store.savePlaybackSession(PlaybackSession("s2"))
        store.savePlaybackTime(PlaybackTime(20, 4500))
    }

    private fun start(key: String) {
        SessionManager(context).initialize(key, ClientInfo("jp", "app", "android", "1.0"), Environment.PRODUCTION)
        app.settle(3)
    }

    @Test
    fun theOpenStretchEndsAtTheLastPlaybackTimeAndOnlySessionsWithListeningAreUploaded() {
        storeListening()
        start(BuildConfig.AUDIO_ANALYTICS_API_KEY)
        // Worked numbers: the open entry e2 gets time 20 and seconds 4.5 from PlaybackTime(20,
        // 4500), while e1 keeps its own 10 and 1.0; s2, which has no entries, is expected not to
        // be sent.
        assertEquals(listOf("""{"sessionId":"s1","entries":[{"id":"e1","time":10,"seconds":1.0},{"id":"e2","time":20,"seconds":4.5}]}"""),
            app.backend.audio().sessions())
        assertEquals(emptyList<String>(), runBlocking { store.getSessions()!!.map { it.id } })
    }

    @Test
    fun anUploadSignedWithAnotherKeyIsRefusedAndItsSessionsAreKeptForTheNextStart() {
        storeListening()
        start("another key")
        assertEquals(emptyList<String>(), app.backend.audio().sessions())
        // Only s1 is expected to stay, marked; s2 is expected not to be kept.
        assertEquals(listOf("s1" to true), runBlocking { store.getSessions()!!.map { it.id to it.marked } })

        start(BuildConfig.AUDIO_ANALYTICS_API_KEY)
        assertEquals(1, app.backend.audio().sessions().size)
    }
}
