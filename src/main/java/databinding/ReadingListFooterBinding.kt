/*
 * Binds the reading-list footer, a FrameLayout with one line of text. inflate inflates it detached
 * and optionally adds it to parent. bind then casts the root and finds footer_text.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/** The views of res/layout/reading_list_footer.xml: a footer line of text. Throws NullPointerException from bind when rootView lacks it. */
class ReadingListFooterBinding private constructor(
    override val root: FrameLayout,
    val footerText: TextView,
) : ViewBinding {

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ReadingListFooterBinding {
            val root = inflater.inflate(R.layout.reading_list_footer, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The cast throws ClassCastException when rootView is not a FrameLayout, before
         * footer_text is looked up.
         */
        @JvmStatic
        fun bind(rootView: View): ReadingListFooterBinding = ReadingListFooterBinding(
            rootView as FrameLayout,
            rootView.findViewById(R.id.footer_text),
        )
    }
}
