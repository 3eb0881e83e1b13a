/*
 * Gives typed access to the fullscreen image screen: a BigImageView and a close button inside a
 * FrameLayout root. inflate builds the layout unattached, optionally adds it to parent, and passes
 * the root to bind. bind casts the root and finds the two children by id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.viewbinding.ViewBinding
import com.github.piasy.biv.view.BigImageView
import dk.jp.android.R

/** The views of res/layout/fragment_image_view.xml: the fullscreen zoomable image and its close button. */
class FragmentImageViewBinding private constructor(
    override val root: FrameLayout,
    val bigImageView: BigImageView,
    val closeButton: ImageButton,
) : ViewBinding {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentImageViewBinding {
            val root = inflater.inflate(R.layout.fragment_image_view, parent, false)
            // With a null parent nothing is added, even if attachToParent is true, and the caller
            // gets a detached root.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): FragmentImageViewBinding = FragmentImageViewBinding(
            rootView as FrameLayout,
            rootView.findViewById(R.id.big_image_view),
            rootView.findViewById(R.id.close_button),
        )
    }
}
