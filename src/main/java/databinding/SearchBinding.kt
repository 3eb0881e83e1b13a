/*
 * Binds the search screen. inflate inflates it without attaching and adds it to parent when
 * requested. bind then casts the root to FrameLayout and finds the results list, the empty text
 * and the spinner. The list is typed as SearchResultsRecyclerView, so the recycler_view in this
 * layout must be that class or a subclass, or building the binding throws ClassCastException.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import app.search.results.SearchResultsRecyclerView
import dk.jp.android.R

/** The views of res/layout/search.xml: the results list, its empty message and the loading spinner. */
class SearchBinding private constructor(
    override val root: FrameLayout,
    val recyclerView: SearchResultsRecyclerView,
    val emptyView: TextView,
    val loadingView: ProgressBar,
) : ViewBinding {

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): SearchBinding {
            val root = inflater.inflate(R.layout.search, parent, false)
            // With a null parent the root is returned detached, whatever attachToParent says.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): SearchBinding = SearchBinding(
            rootView as FrameLayout,
            rootView.findViewById(R.id.recycler_view),
            rootView.findViewById(R.id.empty_view),
            rootView.findViewById(R.id.loading_view),
        )
    }
}
