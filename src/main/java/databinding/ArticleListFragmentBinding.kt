/*
 * Wraps the inflated article-list layout in typed view references. inflate builds the tree and
 * bind finds each view by id, binding the nested empty-content view with BottomSheetBinding.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import dk.jp.android.R

/**
 * The views of res/layout/article_list_fragment.xml: the list in its pull-to-refresh container, the
 * error content and the progress spinner.
 */
class ArticleListFragmentBinding private constructor(
    val root: FrameLayout,
    val swipeContainer: SwipeRefreshLayout,
    val recyclerView: RecyclerView,
    val errorContainer: FrameLayout,
    val progressBar: ProgressBar,
    val constraintEmptyContent: BottomSheetBinding,
) {
    /**
     * Both factories are JvmStatic, so Java callers reach them without going through the
     * Companion.
     */
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ArticleListFragmentBinding {
            // Inflated unattached, so the parent only supplies layout params and attaching is left
            // to the next step.
            val root = inflater.inflate(R.layout.article_list_fragment, parent, false)
            if (attachToParent) parent?.addView(root)
            // The root must be a FrameLayout, otherwise the cast in bind throws
            // ClassCastException.
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): ArticleListFragmentBinding = ArticleListFragmentBinding(
            rootView as FrameLayout,
            rootView.findViewById(R.id.swipe_container),
            rootView.findViewById(R.id.recycler_view),
            rootView.findViewById(R.id.error_container),
            rootView.findViewById(R.id.progress_bar),
            BottomSheetBinding.bind(rootView.findViewById(R.id.constraint_empty_content)),
        )
    }
}
