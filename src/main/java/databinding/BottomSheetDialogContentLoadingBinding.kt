package databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/** The views of res/layout/bottom_sheet_dialog_content_loading.xml: a spinner. */
class BottomSheetDialogContentLoadingBinding private constructor(
    override val root: FrameLayout,
    val progressBar: ProgressBar,
) : ViewBinding {

    companion object {
        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): BottomSheetDialogContentLoadingBinding = BottomSheetDialogContentLoadingBinding(
            rootView as FrameLayout,
            rootView.findViewById(R.id.progress_bar),
        )
    }
}
