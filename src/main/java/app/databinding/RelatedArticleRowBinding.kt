/*
 * Wraps one related-article row: its root LinearLayout, title text and lock icon, looked up by id
 * once in bind, which inflate also goes through.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/** The views of res/layout/article_content_related_row.xml: one related article: lock icon and title. */
class RelatedArticleRowBinding private constructor(
    override val root: LinearLayout,
    val tvTitle: TextView,
    val lockIcon: ImageView,
) : ViewBinding {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): RelatedArticleRowBinding {
            // The parent is passed only for layout params; adding the view is left to the next
            // line, so it happens just when attachToParent is true and a parent exists.
            val root = inflater.inflate(R.layout.article_content_related_row, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): RelatedArticleRowBinding = RelatedArticleRowBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.tv_title),
            rootView.findViewById(R.id.lock_icon),
        )
    }
}
