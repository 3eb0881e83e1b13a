package app.article.holders

import android.view.View
import dk.jp.android.entities.audio.jppolAudio.clip.JPPolAudioClip

/** A row of a program's episode list: shown as an article's episode, but a tap plays it. */
class PodcastListItemHolder(view: View) : PodcastItemHolder(view) {

    override fun onEpisodeSelected(clip: JPPolAudioClip) {
        getHostActivity()?.playEpisode(clip)
    }
}
