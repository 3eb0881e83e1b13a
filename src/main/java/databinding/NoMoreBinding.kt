package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/** The views of res/layout/reading_list_no_more.xml: the last footer, with the button that clears the list. Throws NullPointerException from bind when rootView lacks the button. */
class NoMoreBinding private constructor(
    override val root: FrameLayout,
    val clearButton: Button,
) : ViewBinding {

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): NoMoreBinding {
            val root = inflater.inflate(R.layout.reading_list_no_more, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): NoMoreBinding = NoMoreBinding(
            rootView as FrameLayout,
            rootView.findViewById(R.id.clear_button),
        )
    }
}
