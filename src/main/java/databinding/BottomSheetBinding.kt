package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/**
 * The views of res/layout/bottom_sheet.xml: a message with a title, a description, a main button
 * and an optional extra text and button. Used in bottom sheets and as the error content of lists.
 */
class BottomSheetBinding private constructor(
    override val root: LinearLayout,
    val titleText: TextView,
    val descriptionText: TextView,
    val primaryButton: Button,
    val extraContainer: LinearLayout,
    val extraText: TextView,
    val extraButton: TextView,
) : ViewBinding {

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): BottomSheetBinding {
            val root = inflater.inflate(R.layout.bottom_sheet, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): BottomSheetBinding = BottomSheetBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.title_text),
            rootView.findViewById(R.id.description_text),
            rootView.findViewById(R.id.primary_button),
            rootView.findViewById(R.id.extra_container),
            rootView.findViewById(R.id.extra_text),
            rootView.findViewById(R.id.extra_button),
        )
    }
}
