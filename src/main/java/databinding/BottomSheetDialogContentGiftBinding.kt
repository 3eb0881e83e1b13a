/*
 * Wraps the gift panel of the bottom-sheet dialog. bind casts the given root to LinearLayout and
 * looks up the title, the description and the four share buttons beneath it. The class has no
 * inflate, so callers pass a view that is already inflated, such as the one
 * BottomSheetDialogBinding.bind finds.
 */
package databinding

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/**
 * The views of res/layout/bottom_sheet_dialog_content_gift.xml: the gift description and the
 * share buttons.
 */
class BottomSheetDialogContentGiftBinding private constructor(
    override val root: LinearLayout,
    val titleText: TextView,
    val descriptionText: TextView,
    val clipboardButton: Button,
    val smsButton: Button,
    val messengerButton: Button,
    val emailButton: Button,
) : ViewBinding {

    /**
     * bind throws ClassCastException if the root is not a LinearLayout, before any lookup is made.
     */
    companion object {
        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): BottomSheetDialogContentGiftBinding = BottomSheetDialogContentGiftBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.title_text),
            rootView.findViewById(R.id.description_text),
            rootView.findViewById(R.id.clipboard_button),
            rootView.findViewById(R.id.sms_button),
            rootView.findViewById(R.id.messenger_button),
            rootView.findViewById(R.id.email_button),
        )
    }
}
