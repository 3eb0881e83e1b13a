package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/** The views of res/layout/byline_maerke_content.xml: a byline given as one text. */
class MaerkeBinding private constructor(
    override val root: FrameLayout,
    val tvMaerke: TextView,
) : ViewBinding {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): MaerkeBinding {
            val root = inflater.inflate(R.layout.byline_maerke_content, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): MaerkeBinding = MaerkeBinding(
            rootView as FrameLayout,
            rootView.findViewById(R.id.tv_maerke),
        )
    }
}
