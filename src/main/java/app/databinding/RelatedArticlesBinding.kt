package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/** The views of res/layout/article_content_related.xml: the related-articles block that its rows are added to. */
class RelatedArticlesBinding private constructor(
    override val root: LinearLayout,
    val container: LinearLayout,
) : ViewBinding {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): RelatedArticlesBinding {
            val root = inflater.inflate(R.layout.article_content_related, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): RelatedArticlesBinding = RelatedArticlesBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.container),
        )
    }
}
