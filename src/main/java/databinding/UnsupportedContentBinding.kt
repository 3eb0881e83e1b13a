package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/** The views of res/layout/article_content_unsupported_content_placeholder.xml: the link to open the article in the browser. */
class UnsupportedContentBinding private constructor(
    override val root: LinearLayout,
    val tvUnsupportedContentPlaceholder: TextView,
) : ViewBinding {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): UnsupportedContentBinding {
            val root = inflater.inflate(R.layout.article_content_unsupported_content_placeholder, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): UnsupportedContentBinding = UnsupportedContentBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.tv_unsupported_content_placeholder),
        )
    }
}
