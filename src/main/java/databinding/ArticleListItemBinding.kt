package databinding

import android.view.View
import android.widget.TextView
import dk.jp.android.R

/** The views of res/layout/article_list_row_new_frapi_most_read.xml. */
class ArticleListItemBinding private constructor(
    val tvMostReadRank: TextView,
    val tvRelativeTime: TextView,
) {
    companion object {
        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): ArticleListItemBinding = ArticleListItemBinding(
            rootView.findViewById(R.id.tv_most_read_rank),
            rootView.findViewById(R.id.tv_relative_time),
        )
    }
}
