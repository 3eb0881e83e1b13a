package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/** The views of res/layout/podcast_list.xml: the episode list of one podcast program. */
class PodcastListBinding private constructor(
    override val root: FrameLayout,
    val recyclerView: RecyclerView,
) : ViewBinding {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): PodcastListBinding {
            val root = inflater.inflate(R.layout.podcast_list, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): PodcastListBinding = PodcastListBinding(
            rootView as FrameLayout,
            rootView.findViewById(R.id.recycler_view),
        )
    }
}
