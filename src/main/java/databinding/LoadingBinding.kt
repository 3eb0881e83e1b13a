/*
 * Wraps the reading-list loading footer, a bare FrameLayout with no child views bound. inflate
 * builds it detached, attaches it to parent when asked, and bind only casts the root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/** The views of res/layout/reading_list_loading.xml: the footer shown while the next page loads. */
class LoadingBinding private constructor(
    override val root: FrameLayout,
) : ViewBinding {

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): LoadingBinding {
            val root = inflater.inflate(R.layout.reading_list_loading, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * bind cannot fail on a missing id; it fails only when rootView is not a FrameLayout.
         */
        @JvmStatic
        fun bind(rootView: View): LoadingBinding = LoadingBinding(
            rootView as FrameLayout,
        )
    }
}
