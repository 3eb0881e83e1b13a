/*
 * Binds the podcast player panel. inflate inflates the layout detached from parent and adds it to
 * parent only when attachToParent is set. bind then casts the root to LinearLayout and looks up
 * the art, the title and the five control views. The play/pause control is typed as ImageView
 * while replay, previous, next and stop are plain Views, so through this binding only play/pause
 * can take an image directly.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/**
 * The views of res/layout/fragment_podcast.xml: the podcast player panel's art, title, play/pause
 * and the replay, previous, next and stop buttons.
 */
class FragmentPodcastBinding private constructor(
    override val root: LinearLayout,
    val artImage: ImageView,
    val titleText: TextView,
    val replayButton: View,
    val previousButton: View,
    val playPauseButton: ImageView,
    val nextButton: View,
    val stopButton: View,
) : ViewBinding {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentPodcastBinding {
            val root = inflater.inflate(R.layout.fragment_podcast, parent, false)
            if (attachToParent) parent?.addView(root)
            // bind runs after any addView, so a layout missing one of the ids fails with its root
            // already attached to parent.
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): FragmentPodcastBinding = FragmentPodcastBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.art_image),
            rootView.findViewById(R.id.title_text),
            rootView.findViewById(R.id.replay_button),
            rootView.findViewById(R.id.previous_button),
            rootView.findViewById(R.id.play_pause_button),
            rootView.findViewById(R.id.next_button),
            rootView.findViewById(R.id.stop_button),
        )
    }
}
