/*
 * Swaps the given fragment into the activity's fragment container and resumes the continuation
 * once all steps have run. Before the swap it enables the back-pressed callback, handles card view
 * tracking and hides the loading view; afterwards it calls onFragmentReplaced and forwards the
 * section item to an ArticleListFragment.
 */
package dk.jp.android.features.articleList

import android.view.View
import androidx.fragment.app.Fragment
import dk.jp.android.entities.capi.menu.SectionsItem
import dk.jp.android.features.drawerMenu.DrawerMenuFragment
import dk.jp.common.JPLog
import java.lang.ref.WeakReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import app.util.getActivityName
import dk.jp.android.R
import articles.SectionChangeType as CallMode

internal suspend fun ArticleListActivity.replaceFragmentOnMainThread(
        fragment: Fragment,
        articleListItem: SectionsItem?,
        callMode: CallMode,
        continuation: Continuation<Unit>)
{
    getActivityName(this).also { activityName ->
        JPLog.logDebug(activityName,"replaceFragment(${fragment.hashCode()}, $articleListItem, $callMode) before lifecycleScope.launch(Dispatchers.Main).")
    }

    backPressedCallback.setEnabled(true)

    handleArticleListCardviewTracking()

    binding?.loadingView?.visibility = View.GONE

    // The drawer holds its listener through a WeakReference, so it does not keep the replaced
    // fragment or the activity alive.
    fragment.also { logicallyCurrentFragment ->
        supportFragmentManager.run {
            // Point the DrawerMenuFragment's listener at the new fragment, or else at this activity.
            (fragments.firstOrNull { it is DrawerMenuFragment } as? DrawerMenuFragment)
                ?.apply {
                    (logicallyCurrentFragment as? DrawerMenuFragment.SectionSelectionListener ?: this@replaceFragmentOnMainThread)
                        .also { listener ->
                            this.listener = WeakReference(listener)
                        }
                }

            // commit() schedules the transaction rather than running it at once, so the calls
            // below can run before the new fragment's view exists.
            beginTransaction().apply {
                replace(R.id.fragment_container, logicallyCurrentFragment, "MAIN_ACTIVITY_FRAGMENT_TAG")
                addToBackStack("MAIN_ACTIVITY_FRAGMENT_TAG")
                commit()
            }
        }

        onFragmentReplaced(logicallyCurrentFragment, false)

        if (logicallyCurrentFragment is ArticleListFragment && articleListItem != null) {
            logicallyCurrentFragment.handleSectionSelected(articleListItem, callMode)
        }
    }

    getActivityName(this).also { activityName ->
        JPLog.logDebug(activityName, "replaceFragment(${fragment.hashCode()}, $articleListItem, $callMode) done.")
    }

    // This is a plain Continuation, so it must be resumed only once; a second resume throws.
    continuation.resume(Unit)
}
