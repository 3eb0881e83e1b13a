package app.content.items

import fo.DeferredPodcastCreator
import gl.FailureCallback

/**
 * Only stores podcastList and the callback; building this item creates nothing.
 */
class DeferredPodcastListContentItem(
        val podcastList: DeferredPodcastCreator,
        val failureCallback: FailureCallback
) : ContentInterface {

    override val type = 22
}
