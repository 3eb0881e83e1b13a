package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import dk.jp.android.R

/**
 * The views of res/layout/web_content_frame.xml: the container the web view goes into and its
 * loading, offline (message and retry) and consent placeholders.
 */
class WebContentFrameBinding private constructor(
    val root: ConstraintLayout,
    val loadingPlaceholder: View,
    val offlinePlaceholder: View,
    val errorText: TextView,
    val retryButton: Button,
    val consentPlaceholder: View,
    val consentButton: Button,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): WebContentFrameBinding {
            val root = inflater.inflate(R.layout.web_content_frame, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): WebContentFrameBinding = WebContentFrameBinding(
            rootView as ConstraintLayout,
            rootView.findViewById(R.id.loading_placeholder),
            rootView.findViewById(R.id.offline_placeholder),
            rootView.findViewById(R.id.error_text),
            rootView.findViewById(R.id.retry_button),
            rootView.findViewById(R.id.consent_placeholder),
            rootView.findViewById(R.id.consent_button),
        )
    }
}
