/*
 * Binds an embedded podcast program row: image, label and a progress spinner inside a LinearLayout
 * root. inflate can attach the row to a parent, and bind finds each view by id once.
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

/** The views of res/layout/article_content_podcast_list.xml: an embedded podcast program: image, title and a progress spinner. */
class ItemPodcastBinding private constructor(
    override val root: LinearLayout,
    val ivPodcastImage: ImageView,
    val tvLabel: TextView,
    val progress: ProgressBar,
) : ViewBinding {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ItemPodcastBinding {
            // The parent is given to inflate only for its layout params. The view is added to it
            // afterwards, and only when attachToParent is true.
            val root = inflater.inflate(R.layout.article_content_podcast_list, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): ItemPodcastBinding = ItemPodcastBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.iv_podcast_image),
            rootView.findViewById(R.id.tv_label),
            rootView.findViewById(R.id.progress),
        )
    }
}
