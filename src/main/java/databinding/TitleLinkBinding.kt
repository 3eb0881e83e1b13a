package databinding

import android.view.View
import android.widget.TextView
import dk.jp.android.R

/** The views of res/layout/article_list_block_header_latest_news.xml. */
class TitleLinkBinding private constructor(
    val title: TextView,
    val clickArea: View,
) {
    companion object {
        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): TitleLinkBinding = TitleLinkBinding(
            rootView.findViewById(R.id.title),
            rootView.findViewById(R.id.click_area),
        )
    }
}
