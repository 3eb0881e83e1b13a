package databinding

import android.view.View
import android.widget.TextView
import dk.jp.android.R

/**
 * The views of a block header row: res/layout/article_list_block_header.xml and
 * article_list_block_header_section.xml (every block header layout has both ids).
 */
class ZoneHeaderBinding private constructor(
    val background: View,
    val title: TextView,
) {
    companion object {
        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): ZoneHeaderBinding = ZoneHeaderBinding(
            rootView.findViewById(R.id.background),
            rootView.findViewById(R.id.title),
        )
    }
}
