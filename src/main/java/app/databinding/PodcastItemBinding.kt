/*
 * Wraps an inflated podcast episode row and holds its image, title and progress bar, found by id,
 * so callers set them directly. inflate creates the row and bind takes an existing one; both end
 * in the same lookups.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/** The views of res/layout/article_content_podcast_list_item.xml: an embedded podcast episode: image, title and a progress spinner. */
class PodcastItemBinding private constructor(
    override val root: LinearLayout,
    val ivEpisodeImage: ImageView,
    val tvTitle: TextView,
    val progress: ProgressBar,
) : ViewBinding {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): PodcastItemBinding {
            // Inflated with attachToParent false so the parent still supplies layout params; the
            // view is added afterwards only on request.
            val root = inflater.inflate(R.layout.article_content_podcast_list_item, parent, false)
            if (attachToParent) parent?.addView(root)
            // bind casts the root to LinearLayout, so a layout with another root type throws
            // ClassCastException.
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): PodcastItemBinding = PodcastItemBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.iv_episode_image),
            rootView.findViewById(R.id.tv_title),
            rootView.findViewById(R.id.progress),
        )
    }
}
