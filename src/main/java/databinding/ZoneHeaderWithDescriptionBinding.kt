package databinding

import android.view.View
import android.widget.TextView
import dk.jp.android.R

/** The views of res/layout/article_list_block_header_frapi_zone.xml. */
class ZoneHeaderWithDescriptionBinding private constructor(
    val background: View,
    val title: TextView,
    val divider: View,
) {
    companion object {
        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): ZoneHeaderWithDescriptionBinding = ZoneHeaderWithDescriptionBinding(
            rootView.findViewById(R.id.background),
            rootView.findViewById(R.id.title),
            rootView.findViewById(R.id.divider),
        )
    }
}
