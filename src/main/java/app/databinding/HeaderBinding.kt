/*
 * Binds the article header layout. The binding is built either by inflate or by bind on an
 * existing view, such as the itemView that HeaderHolder passes.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/** The views of res/layout/article_content_header.xml: the article title, teaser and publication line. */
class HeaderBinding private constructor(
    override val root: LinearLayout,
    val tvTitle: TextView,
    val tvTeaser: TextView,
    val tvPublicationInfo: TextView,
) : ViewBinding {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): HeaderBinding {
            val root = inflater.inflate(R.layout.article_content_header, parent, false)
            // With a null parent and attachToParent true, the view is inflated but attached
            // nowhere.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): HeaderBinding = HeaderBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.tv_title),
            rootView.findViewById(R.id.tv_teaser),
            rootView.findViewById(R.id.tv_publication_info),
        )
    }
}
