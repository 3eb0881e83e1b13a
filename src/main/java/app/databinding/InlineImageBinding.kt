package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/** The views of res/layout/article_content_inline_image.xml: an image in the body text and its caption. */
class InlineImageBinding private constructor(
    override val root: LinearLayout,
    val img: ImageView,
    val tvImageCaption: TextView,
) : ViewBinding {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): InlineImageBinding {
            val root = inflater.inflate(R.layout.article_content_inline_image, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): InlineImageBinding = InlineImageBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.img),
            rootView.findViewById(R.id.tv_image_caption),
        )
    }
}
