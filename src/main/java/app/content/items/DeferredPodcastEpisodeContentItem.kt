package app.content.items

import fo.DeferredPodcastCreator
import gl.FailureCallback

/**
 * Only holds the creator and callback; building this item creates nothing.
 */
class DeferredPodcastEpisodeContentItem(
        val episodeCreator: DeferredPodcastCreator,
        val failureCallback: FailureCallback
) : ContentInterface {

    override val type = 14
}
