/*
 * Binds the podcast program list screen: a FrameLayout root holding one RecyclerView. inflate
 * creates the layout without attaching, adds it to parent if requested, and then bind casts the
 * root and looks up recycler_view.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/** The views of res/layout/podcast_lists_menu.xml: the list of podcast programs. */
class PodcastListsMenuBinding private constructor(
    override val root: FrameLayout,
    val recyclerView: RecyclerView,
) : ViewBinding {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): PodcastListsMenuBinding {
            val root = inflater.inflate(R.layout.podcast_lists_menu, parent, false)
            if (attachToParent) parent?.addView(root)
            // PodcastListBinding uses the same recycler_view id, so each binding must be given its
            // own root to find the right list.
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): PodcastListsMenuBinding = PodcastListsMenuBinding(
            rootView as FrameLayout,
            rootView.findViewById(R.id.recycler_view),
        )
    }
}
