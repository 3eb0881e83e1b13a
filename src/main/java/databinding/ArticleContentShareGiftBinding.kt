/*
 * Wraps the inflated share-and-gift layout in typed view references: inflate creates the view tree
 * and hands it to bind, which casts the root and finds each child by id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/** The views of res/layout/article_content_share_gift.xml: the share button and the gift button with its label. */
class ArticleContentShareGiftBinding private constructor(
    override val root: LinearLayout,
    val shareButton: Button,
    val giftButton: Button,
    val giftDivider: View,
    val giftLabel: TextView,
    val giftSpacer: View,
) : ViewBinding {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ArticleContentShareGiftBinding {
            // Inflates without attaching, so the parent only supplies layout params and the caller
            // decides whether to attach; a null parent gives a view without parent-derived params.
            val root = inflater.inflate(R.layout.article_content_share_gift, parent, false)
            // The view is added by hand only when asked; with a null parent this step is skipped.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): ArticleContentShareGiftBinding = ArticleContentShareGiftBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.share_button),
            rootView.findViewById(R.id.gift_button),
            rootView.findViewById(R.id.gift_divider),
            rootView.findViewById(R.id.gift_label),
            rootView.findViewById(R.id.gift_spacer),
        )
    }
}
