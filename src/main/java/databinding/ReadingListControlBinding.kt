/*
 * Binds the article's reading-list control, a LinearLayout holding an icon and a label. inflate
 * inflates it without attaching and adds it to parent when attachToParent is true. bind then casts
 * the root and finds both children by id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/** The views of res/layout/article_content_reading_list_control.xml: the add-to/remove-from reading-list control. */
class ReadingListControlBinding private constructor(
    override val root: LinearLayout,
    val icon: ImageView,
    val label: TextView,
) : ViewBinding {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ReadingListControlBinding {
            // Passing parent with false still lets the inflater apply parent's layout params to
            // the root, while leaving attachment to the next line.
            val root = inflater.inflate(R.layout.article_content_reading_list_control, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): ReadingListControlBinding = ReadingListControlBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.icon),
            rootView.findViewById(R.id.label),
        )
    }
}
