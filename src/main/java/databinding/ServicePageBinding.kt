package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/**
 * The views of res/layout/service_page.xml: the page's text in a scroll view, the error content
 * with its retry button, and the progress spinner.
 */
class ServicePageBinding private constructor(
    override val root: FrameLayout,
    val contentLayout: ScrollView,
    val textBody: TextView,
    val errorLayout: FrameLayout,
    val constraintEmptyContent: BottomSheetBinding,
    val progressBar: ProgressBar,
) : ViewBinding {

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ServicePageBinding {
            val root = inflater.inflate(R.layout.service_page, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): ServicePageBinding = ServicePageBinding(
            rootView as FrameLayout,
            rootView.findViewById(R.id.content_layout),
            rootView.findViewById(R.id.text_body),
            rootView.findViewById(R.id.error_layout),
            BottomSheetBinding.bind(rootView.findViewById(R.id.constraint_empty_content)),
            rootView.findViewById(R.id.progress_bar),
        )
    }
}
