/*
 * Wraps one author's byline layout in typed references: inflate creates a fresh view tree, and
 * bind casts its root to LinearLayout and finds the name and title views by id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/** The views of res/layout/byline_author_complex_content.xml: one author: full name and title. */
class AuthorComplexBinding private constructor(
    override val root: LinearLayout,
    val tvAuthorFullname: TextView,
    val tvAuthorTitle: TextView,
) : ViewBinding {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): AuthorComplexBinding {
            // parent only supplies layout params here; the view is added to it below only when
            // attachToParent is true.
            val root = inflater.inflate(R.layout.byline_author_complex_content, parent, false)
            if (attachToParent) parent?.addView(root)
            // Returns the binding whether or not the view was attached.
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): AuthorComplexBinding = AuthorComplexBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.tv_author_fullname),
            rootView.findViewById(R.id.tv_author_title),
        )
    }
}
