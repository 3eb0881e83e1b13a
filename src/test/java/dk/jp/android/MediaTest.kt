/*
 * Checks that an article's video and images open full screen over the article. The video test
 * first rewrites the article JSON in the backend store to add a video, then starts the app. Both
 * tests tap into the article, click the media, inspect the fragment that opens and close it again.
 * The local click helper climbs from a matching view to its nearest ancestor that has a click
 * listener, because the ids it looks for may sit inside a clickable container.
 */
package dk.jp.android

import android.view.View
import com.google.android.exoplayer2.ui.StyledPlayerView
import dk.jp.android.TestApp.Companion.find
import dk.jp.android.TestApp.Companion.texts
import dk.jp.android.TestApp.Companion.views
import dk.jp.android.features.imageView.ImageViewFragment
import dk.jp.android.features.mediaPlayer.video.VideoFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** An article's video and its images, full screen over the article. A tall screen lays the whole article out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp")
class MediaTest {
    private val app = TestApp()

    @After
    fun stop() = app.stop()

    /** Clicks the first shown view with this id that is, or lies in, a clickable view. */
    private fun click(root: View, id: Int) {
        // Walks up the parent chain until a view with a click listener is found, or returns null
        // past the root; firstNotNullOf throws if no shown match has such an ancestor.
        fun clickable(view: View): View? = if (view.hasOnClickListeners()) view else (view.parent as? View)?.let(::clickable)
        views(root).filter { it.id == id && it.isShown }.firstNotNullOf(::clickable).performClick()
        app.settle(1)
    }

    @Test
    fun theArticlesVideoPlaysFullScreenUntilStopped() {
        val url = "https://video.example/storm.mp4"
        val store = app.backend.store()
        // The video object is inserted just before the first "topImages" key, so the article JSON
        // stays valid and now carries a video with this URL.
        store.put("articles/100001", store.get("articles/100001").replaceFirst("\"topImages\"", "\"video\": {\"iPhoneUrl\": \"$url\"}, \"topImages\""))
        val activity = app.start()
        app.tap(activity, "Byrådet vedtager ny plan for havnen")

        click(activity.window.decorView, R.id.img_thumb)
        // single fails on zero or several VideoFragments, so the thumbnail must open exactly one
        // player.
        val video = activity.supportFragmentManager.fragments.filterIsInstance<VideoFragment>().single()
        val player = find<StyledPlayerView>(video.requireView()).single().player!!
        // The player's current media item must point at the injected URL.
        assertEquals(url, player.currentMediaItem!!.localConfiguration!!.uri.toString())

        click(video.requireView(), R.id.exo_stop)
        // Stopping removes the VideoFragment and leaves the article view shown underneath.
        assertTrue(activity.supportFragmentManager.fragments.none { it is VideoFragment })
        assertTrue(activity.isArticleViewShown())
    }

    @Test
    fun aTappedImageOpensTheViewerWithItsCaptionWhichATapHidesAndShows() {
        val activity = app.start()
        app.tap(activity, "Byrådet vedtager ny plan for havnen")
        val caption = "Arkivfoto til artiklen om lokalt"

        click(activity.window.decorView, R.id.img)
        val viewer = activity.supportFragmentManager.fragments.filterIsInstance<ImageViewFragment>().single()
        // The viewer shows as a dialog, so its texts come from the dialog window's decor view, not
        // the activity's.
        val window = viewer.dialog!!.window!!.decorView
        assertTrue(texts(window).toString(), texts(window).contains(caption))
        // The image takes the taps once it has loaded
        app.settle(2)
        // The first view with a click listener inside the big image view; clicking it hides the
        // caption, and clicking again shows it.
        val image = views(views(window).single { it.id == R.id.big_image_view }).first { it.hasOnClickListeners() }
        image.performClick()
        app.settle(1)
        assertFalse(texts(window).contains(caption))
        image.performClick()
        app.settle(1)
        assertTrue(texts(window).contains(caption))

        click(window, R.id.close_button)
        assertTrue(activity.supportFragmentManager.fragments.none { it is ImageViewFragment })
    }
}
