/*
 * Holds a pending podcast episode load and a callback that starts a new load, for view type 14.
 */
package app.content.items

import dk.jp.android.entities.audio.jppolAudio.clip.JPPolAudioClip
import kotlinx.coroutines.Deferred

class DeferredPodcastEpisodeContentItem(
        val episodeCreator: Deferred<JPPolAudioClip?>,
        val failureCallback: () -> Deferred<JPPolAudioClip?>
) : ContentInterface {

    override val type = 14
}
