/*
 * Binds the video screen: a FrameLayout root holding an AspectRatioFrameLayout and the ExoPlayer
 * StyledPlayerView. inflate inflates it without attaching and adds it to parent on request. bind
 * then casts the root and finds both views by id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import dk.jp.android.R

/** The views of res/layout/video_fragment.xml: the player view in its aspect-ratio frame. */
class VideoFragmentBinding private constructor(
    override val root: FrameLayout,
    val frame: AspectRatioFrameLayout,
    val playerView: StyledPlayerView,
) : ViewBinding {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): VideoFragmentBinding {
            val root = inflater.inflate(R.layout.video_fragment, parent, false)
            if (attachToParent) parent?.addView(root)
            // Because addView runs before bind, a layout lacking frame or player_view throws after
            // its root is already in parent.
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): VideoFragmentBinding = VideoFragmentBinding(
            rootView as FrameLayout,
            rootView.findViewById(R.id.frame),
            rootView.findViewById(R.id.player_view),
        )
    }
}
