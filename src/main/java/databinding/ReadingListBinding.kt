/*
 * Binds the reading-list screen. inflate creates the layout detached and attaches it to parent on
 * request. bind casts the root to FrameLayout, finds the refresh container, the list, the spinner
 * and the two message frames, and wraps the empty and no-access contents each in a
 * BottomSheetBinding. Both contents are bound as bottom sheets, so their titles, texts and buttons
 * carry the same ids. Each BottomSheetBinding.bind searches only beneath its own content view,
 * which keeps the two apart.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/**
 * The views of res/layout/reading_list.xml: the list in its pull-to-refresh container, the spinner,
 * and the empty and no-access messages.
 */
class ReadingListBinding private constructor(
    override val root: FrameLayout,
    val swipeRefresh: SwipeRefreshLayout,
    val recyclerView: RecyclerView,
    val loadingView: ProgressBar,
    val emptyView: FrameLayout,
    val noAccessView: FrameLayout,
    val constraintEmptyContent: BottomSheetBinding,
    val constraintNoAccessContent: BottomSheetBinding,
) : ViewBinding {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ReadingListBinding {
            val root = inflater.inflate(R.layout.reading_list, parent, false)
            if (attachToParent) parent?.addView(root)
            // Each call to bind returns a new binding object, but calling it again on the same
            // root refers to the same views.
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): ReadingListBinding = ReadingListBinding(
            rootView as FrameLayout,
            rootView.findViewById(R.id.swipe_refresh),
            rootView.findViewById(R.id.recycler_view),
            rootView.findViewById(R.id.loading_view),
            rootView.findViewById(R.id.empty_view),
            rootView.findViewById(R.id.no_access_view),
            BottomSheetBinding.bind(rootView.findViewById(R.id.constraint_empty_content)),
            BottomSheetBinding.bind(rootView.findViewById(R.id.constraint_no_access_content)),
        )
    }
}
