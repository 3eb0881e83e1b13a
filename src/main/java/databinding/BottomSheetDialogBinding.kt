/*
 * Holds typed references to the views of the bottom-sheet dialog, built either by inflating its
 * layout or by binding a root that already exists. inflate always inflates without attaching, adds
 * the root to parent itself when asked, and then hands the root to bind. bind casts the root,
 * looks up the close button, and wraps each of the three panel roots (loading, content and gift)
 * in its own binding, so every panel's children are found beneath that panel only.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/**
 * The views of res/layout/bottom_sheet_dialog.xml: a close button over three panels (loading,
 * content, gift content), of which one is shown at a time.
 */
class BottomSheetDialogBinding private constructor(
    override val root: LinearLayout,
    val closeButton: ImageButton,
    val bottomSheetDialogContentLoading: BottomSheetDialogContentLoadingBinding,
    val bottomSheetDialogContent: BottomSheetBinding,
    val bottomSheetDialogContentGift: BottomSheetDialogContentGiftBinding,
) : ViewBinding {

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): BottomSheetDialogBinding {
            // Because attachToRoot is false, the inflater returns the layout's own root rather
            // than parent, so bind gets the LinearLayout it casts.
            val root = inflater.inflate(R.layout.bottom_sheet_dialog, parent, false)
            // If parent is null, nothing is added even when attachToParent is true, and the root
            // stays detached.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): BottomSheetDialogBinding = BottomSheetDialogBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.close_button),
            BottomSheetDialogContentLoadingBinding.bind(rootView.findViewById(R.id.bottom_sheet_dialog_content_loading)),
            BottomSheetBinding.bind(rootView.findViewById(R.id.bottom_sheet_dialog_content)),
            BottomSheetDialogContentGiftBinding.bind(rootView.findViewById(R.id.bottom_sheet_dialog_content_gift)),
        )
    }
}
