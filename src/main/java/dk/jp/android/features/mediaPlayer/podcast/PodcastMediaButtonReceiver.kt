/*
 * Routes media-button broadcasts to the podcast controls of an ArticleListActivity. It takes the
 * activity from findArticleListActivity on the context, or else from ArticleListActivity.current.
 * It then reads the KeyEvent from the intent extra and acts only when that activity has a podcast
 * fragment. Stop, rewind, fast-forward, play and pause key codes each call one matching activity
 * method.
 */
package dk.jp.android.features.mediaPlayer.podcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.KeyEvent
import dk.jp.android.features.articleList.ArticleListActivity
import app.util.findArticleListActivity

class PodcastMediaButtonReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let {
            // When neither lookup yields an activity, the broadcast is dropped with no action.
            val articleListActivity: ArticleListActivity? = findArticleListActivity(it) ?: ArticleListActivity.current.get()
            if (articleListActivity != null && intent != null) {
                if (intent.action == Intent.ACTION_MEDIA_BUTTON) {
                    // Android 13 (TIRAMISU) added the class-typed getParcelableExtra. Older
                    // versions must use the deprecated untyped overload.
                    val keyEvent: KeyEvent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                         intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
                    } else {
                         @Suppress("DEPRECATION")
                         intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)
                    }

                    if (keyEvent == null)
                        return

                    if (articleListActivity.hasPodcastFragment()) {
                        // One press sends a key-down and a key-up; only the key-down acts.
                        if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                            // Any key code not listed here, and any non-media-button action, is
                            // ignored.
                            when (keyEvent.keyCode) {
                                KeyEvent.KEYCODE_MEDIA_STOP -> articleListActivity.stopPodcast()
                                KeyEvent.KEYCODE_MEDIA_REWIND -> articleListActivity.rewindPodcast()
                                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> articleListActivity.fastForwardPodcast()
                                KeyEvent.KEYCODE_MEDIA_PLAY -> articleListActivity.playPodcast()
                                KeyEvent.KEYCODE_MEDIA_PAUSE -> articleListActivity.pausePodcast()
                            }
                        }
                    }
                }
            }
        }
    }
}
