/*
 * Bottom sheet dialog fragment that locks ArticleListActivity to portrait while it is resumed and
 * opens at a peek height equal to the larger window dimension. Orientation is handed back to the
 * user on pause only if an article view is shown.
 */
package dk.jp.android.utils

import android.app.Dialog
import android.os.Bundle
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.util.asArticleListActivity
import app.util.setUserOrientation
import androidx.window.layout.WindowMetricsCalculator
import app.util.setPortraitOrientation

open class LockedToPortraitBottomSheetDialogFragment: BottomSheetDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        asArticleListActivity()?.also { articleListActivity ->
            val maxSize = WindowMetricsCalculator.getOrCreate().computeMaximumWindowMetrics(articleListActivity).bounds.run {
                Math.max(width(), height())
            }

            (dialog as? BottomSheetDialog)?.behavior?.setPeekHeight(maxSize)
        }

        return dialog
    }

    override fun onPause() {
        // Gives the orientation back to the user on pause only while an article is shown.
        asArticleListActivity()?.takeIf { it.isArticleViewShown() }?.setUserOrientation()

        super.onPause()
    }

    override fun onResume() {
        // Portrait is locked before the fragment resumes, each time it resumes.
        asArticleListActivity()?.setPortraitOrientation()
        super.onResume()
    }
}
