package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/** The views of res/layout/paywall.xml: the paywall: a spinner while access is checked, else a message and a button. */
class PaywallBinding private constructor(
    override val root: LinearLayout,
    val loading: ProgressBar,
    val content: LinearLayout,
    val message: TextView,
    val button: Button,
) : ViewBinding {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): PaywallBinding {
            val root = inflater.inflate(R.layout.paywall, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): PaywallBinding = PaywallBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.loading),
            rootView.findViewById(R.id.content),
            rootView.findViewById(R.id.message),
            rootView.findViewById(R.id.button),
        )
    }
}
