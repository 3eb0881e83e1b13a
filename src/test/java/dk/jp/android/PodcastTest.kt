/*
 * Exercises the drawer's podcast section end to end. openProgram starts the app, opens Podcasts
 * and taps a program to land on its episode list. Tapping an episode puts a PodcastFragment into
 * the podcast container, and showsControl reads its play/pause drawable. Media-button broadcasts
 * sent to the app's package drive pause and fast-forward, and stop must leave exactly one
 * listening session at the backend's audio endpoint. Other tests rewrite the backend store's JSON
 * before starting, to hide an episode as a draft, drop an episode's length, or point an article's
 * embed at another program.
 */
package dk.jp.android

import android.content.Intent
import android.view.KeyEvent
import android.widget.ImageView
import dk.jp.android.TestApp.Companion.shown
import dk.jp.android.TestApp.Companion.texts
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.features.mediaPlayer.podcast.PodcastFragment
import dk.jp.android.features.mediaPlayer.podcast.podcastList.PodcastListFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf

/** The drawer's podcast section, on the audio API's stand-in (the setting audio.host points the app at it). */
@RunWith(RobolectricTestRunner::class)
class PodcastTest {
    private val app = TestApp()

    @After
    fun stop() = app.stop()

    /**
     * Both program titles must be shown before the tap, so a failure names the missing list rather
     * than surfacing as a failed tap.
     */
    private fun openProgram(title: String): ArticleListActivity {
        val activity = app.start()
        app.choose(activity, "Podcasts")
        app.settle(2)
        assertTrue(shown(activity).toString(), shown(activity).containsAll(listOf("Vejret", "Lokalt nyt")))
        app.tap(activity, title)
        assertTrue(activity.currentFragment is PodcastListFragment)
        return activity
    }

    /**
     * Null when no podcast panel sits in the container.
     */
    private fun ArticleListActivity.panel() = supportFragmentManager.findFragmentById(R.id.podcast_container) as PodcastFragment?

    private fun ArticleListActivity.showsControl(drawable: Int) =
        shadowOf(panel()!!.requireView().findViewById<ImageView>(R.id.play_pause_button).drawable).createdFromResId == drawable

    @Test
    fun anEpisodePlaysInThePanelAMediaKeyPausesItAndStopUploadsTheSignedListening() {
        val activity = openProgram("Vejret")
        assertTrue(shown(activity).toString(), shown(activity).containsAll(listOf("Stormen i aften", "Foråret kommer")))

        app.tap(activity, "Stormen i aften")
        assertTrue(texts(activity.panel()!!.requireView()).contains("Stormen i aften"))
        // Tapping an episode starts playback, so the control shows the pause icon.
        assertTrue(activity.showsControl(R.drawable.ic_podcast_pause))

        // setPackage limits the broadcast to the app's own package.
        activity.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(activity.packageName)
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)))
        app.settle(1)
        assertTrue(activity.showsControl(R.drawable.ic_podcast_play))

        // One press of fast-forward (its key-down and key-up) skips once
        val before = activity.getPlaybackState()!!.position
        // Both key-down and key-up are sent, yet the position must move by about 15 seconds,
        // within one second either way, so only one skip results.
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            activity.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(activity.packageName)
                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)))
        }
        app.settle(1)
        // The playback state is synced before the position is read again.
        activity.syncPlaybackState()
        assertEquals(15_000.0, (activity.getPlaybackState()!!.position - before).toDouble(), 1_000.0)

        activity.panel()!!.requireView().findViewById<ImageView>(R.id.stop_button).performClick()
        app.settle(3)
        assertFalse(activity.hasPodcastFragment())
        val sessions = app.backend.audio().sessions()
        // Exactly one upload. The regex pins its JSON: a sessionId beginning "c-vejret-2:" and a
        // single entry holding an id, an integer time and a decimal seconds count.
        assertEquals(sessions.toString(), 1, sessions.size)
        assertTrue(sessions[0], Regex("\\{\"sessionId\":\"c-vejret-2:[^\"]+\",\"entries\":\\[\\{\"id\":\"[^\"]+\",\"time\":\\d+,\"seconds\":[0-9.]+}]}").matches(sessions[0]))
    }

    @Test
    fun theEpisodeListShowsPublishedEpisodesOnlyAndOneWithoutItsLengthDoesNotPlay() {
        val store = app.backend.store()
        // The first clip becomes a draft, and the second loses its length
        store.put("programs/vejret", store.get("programs/vejret").replaceFirst("\"Published\"", "\"Draft\"").replace("612.0", "null"))
        val activity = openProgram("Vejret")
        assertTrue(shown(activity).toString(), shown(activity).contains("Foråret kommer"))
        assertFalse(shown(activity).contains("Stormen i aften"))

        app.tap(activity, "Foråret kommer")
        // The episode without a length doesn't play. Instead, a dialog with the
        // loading_no_internet text appears and no podcast panel is added.
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(activity.getString(R.string.loading_no_internet)))
        assertFalse(activity.hasPodcastFragment())
    }

    /** A tall screen lays the whole article out. */
    @Test
    @Config(qualifiers = "w400dp-h4000dp")
    fun anArticlesEpisodeOpensItsProgramsEpisodes() {
        val store = app.backend.store()
        // The article's embed path is switched from a program's playlist to a single episode of
        // another program, so the tap must open that program's list under its title.
        store.put("articles/100003", store.get("articles/100003").replace("shows/vejret/playlists/podcast/embed", "shows/lokalt-nyt/c-lokalt-1/embed"))
        val activity = app.start()
        activity.openArticle("100003")
        app.settle(3)
        app.tap(activity, "Havnens nye plan")
        assertTrue(activity.currentFragment is PodcastListFragment)
        assertEquals("Lokalt nyt", activity.binding!!.toolbar.title)
        assertTrue(shown(activity).toString(), shown(activity).contains("Havnens nye plan"))
    }
}
