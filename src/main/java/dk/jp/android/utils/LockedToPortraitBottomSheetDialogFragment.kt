package dk.jp.android.utils

import android.app.Dialog
import android.os.Bundle
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import util.asArticleListActivity
import util.setOrientationLocked
import util.setPortraitOrientation

open class LockedToPortraitBottomSheetDialogFragment: BottomSheetDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        asArticleListActivity(this)?.also { articleListActivity ->
            val maxSize = o3.b_2.a_5.a().b(articleListActivity).a().run {
                Math.max(width(), height())
            }

            (dialog as? BottomSheetDialog)?.behavior?.R0(maxSize)
        }

        return dialog
    }

    override fun onPause() {
        // Re-locks orientation on pause only while an article is shown.
        asArticleListActivity(this)?.takeIf { it.isArticleViewShown() }?.setOrientationLocked()

        super.onPause()
    }

    override fun onResume() {
        // Forced back to portrait on every resume.
        asArticleListActivity(this)?.setPortraitOrientation()
        super.onResume()
    }
}
