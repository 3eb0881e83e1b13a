package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/**
 * The views of res/layout/article_view.xml: the content list with the paywall's place under it
 * (R.id.placeholder_bottom), the error content and the progress spinner.
 */
class ArticleViewBinding private constructor(
    override val root: FrameLayout,
    val contentLayout: FrameLayout,
    val recyclerView: RecyclerView,
    val errorLayout: FrameLayout,
    val progressBar: ProgressBar,
    val constraintEmptyContent: BottomSheetBinding,
) : ViewBinding {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ArticleViewBinding {
            val root = inflater.inflate(R.layout.article_view, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): ArticleViewBinding = ArticleViewBinding(
            rootView as FrameLayout,
            rootView.findViewById(R.id.content_layout),
            rootView.findViewById(R.id.recycler_view),
            rootView.findViewById(R.id.error_layout),
            rootView.findViewById(R.id.progress_bar),
            BottomSheetBinding.bind(rootView.findViewById(R.id.constraint_empty_content)),
        )
    }
}
