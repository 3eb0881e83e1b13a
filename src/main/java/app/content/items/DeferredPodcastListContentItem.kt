/*
 * Holds a pending podcast program load and a callback that produces a replacement load, for view
 * type 22.
 */
package app.content.items

import dk.jp.android.entities.audio.jppolAudio.program.JPPolAudioProgram
import kotlinx.coroutines.Deferred

class DeferredPodcastListContentItem(
        val podcastList: Deferred<JPPolAudioProgram?>,
        val failureCallback: () -> Deferred<JPPolAudioProgram?>
) : ContentInterface {

    override val type = 22
}
