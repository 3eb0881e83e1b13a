package databinding

import android.view.View
import dk.jp.android.R

/** The views of res/layout/article_list_block_header_extra_space.xml. */
class FrontpageBlockHeaderBinding private constructor(
    val background: View,
) {
    companion object {
        /** Throws NullPointerException when rootView lacks the view. */
        @JvmStatic
        fun bind(rootView: View): FrontpageBlockHeaderBinding = FrontpageBlockHeaderBinding(
            rootView.findViewById(R.id.background),
        )
    }
}
