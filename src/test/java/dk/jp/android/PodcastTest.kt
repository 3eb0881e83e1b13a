package dk.jp.android

import dk.jp.android.TestApp.Companion.shown
import dk.jp.android.features.mediaPlayer.podcast.podcastList.PodcastListFragment
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The drawer's podcast section, on the audio API's stand-in (the setting audio.host points the app at it). */
@RunWith(RobolectricTestRunner::class)
class PodcastTest {
    private val app = TestApp()

    @After
    fun stop() = app.stop()

    @Test
    fun thePodcastSectionListsItsProgramsAndAProgramItsEpisodes() {
        val activity = app.start()
        app.choose(activity, "Podcasts")
        app.settle(2)
        assertTrue(shown(activity).toString(), shown(activity).containsAll(listOf("Vejret", "Lokalt nyt")))

        app.tap(activity, "Vejret")
        assertTrue(activity.currentFragment is PodcastListFragment)
        assertTrue(shown(activity).toString(), shown(activity).containsAll(listOf("Stormen i aften", "Foråret kommer")))
    }
}
