/*
 * Binds the byline layout: the root, an inner container, the nested list of names, a partner logo,
 * a placeholder view and a divider, all looked up once in bind.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/** The views of res/layout/article_content_byline.xml: the byline: partner logo, the list of names and a divider. */
class ItemAuthorsBinding private constructor(
    override val root: LinearLayout,
    val container: LinearLayout,
    val recyclerView: RecyclerView,
    val imgCrossPublishedByline: ImageView,
    val placeholder: View,
    val divider: View,
) : ViewBinding {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ItemAuthorsBinding {
            // Passing false here and adding the view afterwards keeps the root as the view bind
            // receives, whatever flag the caller gives.
            val root = inflater.inflate(R.layout.article_content_byline, parent, false)
            // With no parent, attaching does nothing, yet the returned binding still holds the
            // inflated views.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): ItemAuthorsBinding = ItemAuthorsBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.container),
            rootView.findViewById(R.id.recycler_view),
            rootView.findViewById(R.id.img_cross_published_byline),
            rootView.findViewById(R.id.placeholder),
            rootView.findViewById(R.id.divider),
        )
    }
}
