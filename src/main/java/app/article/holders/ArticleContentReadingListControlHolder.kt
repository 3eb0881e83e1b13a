/*
 * Shows an add or remove reading-list control for one article and runs the toggle when it is
 * tapped. bindContent stores the slug, and updateControl, given the current membership and a
 * callback, sets the icon, label and click listener. A click finds the ArticleListActivity and
 * calls toggleRequest, which checks sync, connectivity and access on the main thread, flips the
 * state at once, calls toggle and reports the outcome through handleUpdate. Failures open a bottom
 * sheet whose retry runs toggleRequest again with the same arguments.
 */
package app.article.holders

import android.app.Activity
import android.view.View
import androidx.core.content.ContextCompat
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.app.JpApplication
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.utils.JPBottomSheetDialogFragment
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import content.ReadingListControlItem
import app.content.items.ContentInterface
import dk.jp.android.R
import app.util.findArticleListActivity
import app.util.nonBlankOrNull
import app.util.showMissingInternetSheetForSource
import app.util.showNoAccessSheet
import app.util.showTechnicalErrorSheetForSource
import app.util.hideExtrasIfAuthorized
import app.util.toVisibility
import databinding.ReadingListControlBinding
import readinglist.AccessCheckerFactory
import readinglist.AccessState
import readinglist.ListOperation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import java.lang.ref.WeakReference

class ArticleContentReadingListControlHolder(itemView: View) :
    ArticleContentHolder(itemView), View.OnAttachStateChangeListener {

    /**
     * Set by bindContent; while it is null, updateControl hides the control instead of wiring a
     * click listener.
     */
    private var articleSlug: String? = null

    override fun bindContent(content: ContentInterface) {
        // The unchecked cast throws if this holder is bound to any content other than a
        // ReadingListControlItem.
        articleSlug = (content as ReadingListControlItem).slug?.nonBlankOrNull()
    }

    /**
     * The click listener captures isInReadingList and handleUpdate as passed here, so every later
     * click reuses these values until updateControl is called again.
     */
    fun updateControl(isInReadingList: Boolean, handleUpdate: (AccessState) -> Unit) {
        val binding = ReadingListControlBinding.bind(itemView)
        val context = itemView.context
        // Without a slug there is nothing to toggle, so the whole control is hidden and no
        // listener is set.
        val slug = articleSlug ?: run {
            binding.root.visibility = View.GONE
            return
        }

        if (isInReadingList) {
            binding.icon.setImageDrawable(
                ContextCompat.getDrawable(context, R.drawable.ic_reading_list_check_icon)
            )
            binding.label.text = context.getString(
                R.string.article_content_reading_list_control_remove_text
            )
        } else {
            binding.icon.setImageDrawable(
                ContextCompat.getDrawable(context, R.drawable.ic_reading_list_add)
            )
            binding.label.text = context.getString(
                R.string.article_content_reading_list_control_add_text
            )
        }

        // A blank label string hides the label, leaving only the icon visible.
        binding.label.visibility = (!binding.label.text.isBlank()).toVisibility()

        binding.root.setOnClickListener { clickedView ->
            onControlClicked(isInReadingList, handleUpdate, slug, clickedView)
        }

        binding.root.visibility = View.VISIBLE
    }

    override fun onViewAttachedToWindow(v: View) {
    }

    override fun onViewDetachedFromWindow(v: View) {
    }

    private fun onControlClicked(
        isInReadingList: Boolean,
        handleUpdate: (AccessState) -> Unit,
        slug: String,
        view: View
    ) {
        // The launch runs on the application scope, so a started request is not tied to this
        // holder's view.
        JpApplication.applicationScope.launch {
            val context = view.context
            // If no ArticleListActivity can be reached from the view's context, the click does
            // nothing.
            val activity = findArticleListActivity(context) ?: return@launch
            toggleRequest(isInReadingList, handleUpdate, slug, activity)
        }
    }

    /**
     * Maps the current membership to the operation a click performs: in the list gives REMOVE,
     * otherwise ADD.
     */
    private fun resolveAction(isInReadingList: Boolean): ListOperation {
        return if (isInReadingList) {
            ListOperation.REMOVE
        } else {
            ListOperation.ADD
        }
    }

    // Suspends until the request launched on the main thread has completed or a sheet was shown.
    private suspend fun toggleRequest(
        isInReadingList: Boolean,
        handleUpdate: (AccessState) -> Unit,
        slug: String,
        activity: ArticleListActivity
    ) {
        // coroutineScope waits for the main-thread child, and the suspension ends once a branch
        // calls resume. Every path through the child resumes exactly once before it returns.
        coroutineScope {
            suspendCancellableCoroutine<Unit> { continuation ->
                launch(Dispatchers.Main) {
                    val accessChecker = AccessCheckerFactory(activity.applicationContext).create()
                    // With sync enabled and no connection, nothing is changed. The sheet names the
                    // operation the click intended, and its retry starts the whole check again.
                    if (accessChecker.isSyncEnabled() && !NetworkConnectivityMonitor.instance.isConnected()) {
                        val currentAction = resolveAction(isInReadingList)
                        showReadingListSheet(activity, currentAction) {
                            toggleRequest(isInReadingList, handleUpdate, slug, activity)
                        }
                        continuation.resume(Unit)
                        return@launch
                    }

                    // Without reading-list access the state is left untouched and only the sign-in
                    // sheet is shown.
                    if (!accessChecker.hasReadingListAccess()) {
                        showSignInSheet(activity)
                        continuation.resume(Unit)
                        return@launch
                    }

                    // The list state is pushed to the activity and to handleUpdate before toggle
                    // runs, so the control flips at once. The result of toggle is then reported
                    // through handleUpdate a second time; a failure restores the state of the click.
                    if (!isInReadingList) {
                        activity.onAddToReadingList(slug)
                        handleUpdate(AccessState.IS_IN_READING_LIST)
                    } else {
                        activity.onRemoveFromReadingList()
                        handleUpdate(AccessState.IS_NOT_IN_READING_LIST)
                    }

                    val (accessState, realAction) = accessChecker.toggle(slug)
                    // toggle may report no action. In that case the sheet falls back to the
                    // click's intent. For example, a click on an article not in the list gives
                    // ADD.
                    val errorAction = realAction ?: resolveAction(isInReadingList)
                    // This is the state the control showed before the click. For example,
                    // isInReadingList true gives IS_IN_READING_LIST, which undoes the optimistic
                    // IS_NOT_IN_READING_LIST sent earlier.
                    val stateBeforeClick = if (isInReadingList) AccessState.IS_IN_READING_LIST else AccessState.IS_NOT_IN_READING_LIST
                    when (accessState) {
                        AccessState.UNAUTHORIZED -> {
                            handleUpdate(stateBeforeClick)
                            showSignInSheet(activity)
                        }
                        AccessState.MISSING_INTERNET_CONNECTION -> {
                            handleUpdate(stateBeforeClick)
                            showReadingListSheet(activity, errorAction) {
                                toggleRequest(isInReadingList, handleUpdate, slug, activity)
                            }
                        }
                        AccessState.FAILED -> {
                            handleUpdate(stateBeforeClick)
                            showErrorSheetFor(activity, errorAction) {
                                toggleRequest(isInReadingList, handleUpdate, slug, activity)
                            }
                        }
                        // Success states are forwarded as returned, so the second handleUpdate
                        // call confirms the optimistic one.
                        AccessState.ADDED,
                        AccessState.REMOVED -> {
                            handleUpdate(accessState)
                        }
                        else -> {
                            handleUpdate(accessState)
                        }
                    }
                    continuation.resume(Unit)
                }
                // Logs to Crashlytics only when the suspension is cancelled with a cause.
                continuation.invokeOnCancellation { error ->
                    if (error != null) {
                        JPLog.logCrash(Firebase.crashlytics, LOG_TAG, error)
                    }
                }
            }
        }
    }

    /**
     * The sheet's close action dismisses it, and its retry action invokes the given suspend retry.
     * showNow adds the fragment synchronously, which holds here because every caller runs inside
     * the Dispatchers.Main launch.
     */
    private fun showReadingListSheet(
        activity: ArticleListActivity,
        operation: ListOperation,
        retry: suspend () -> Unit
    ) {
        val fragment = JPBottomSheetDialogFragment()
        fragment.setSecondaryOnCreateView { binding ->
            binding.showMissingInternetSheetForSource(operation, { fragment.dismiss() }, { retry() })
        }
        fragment.showNow(activity.supportFragmentManager, null)
    }

    /**
     * The view model is reached through a weak reference. If it has been cleared, the login action
     * does nothing and the extras are not hidden.
     */
    private fun showSignInSheet(activity: ArticleListActivity) {
        val fragment = JPBottomSheetDialogFragment()
        fragment.setSecondaryOnCreateView { binding ->
            binding.showNoAccessSheet({ fragment.dismiss() }) { reference ->
                activity.articleListViewModelRef.get()?.authManager?.login(WeakReference<Activity>(reference.get()))
            }
            binding.hideExtrasIfAuthorized {
                activity.articleListViewModelRef.get()?.isLoggedIn() == true
            }
        }
        fragment.showNow(activity.supportFragmentManager, null)
    }

    private fun showErrorSheetFor(
        activity: ArticleListActivity,
        operation: ListOperation,
        retry: suspend () -> Unit
    ) {
        val fragment = JPBottomSheetDialogFragment()
        fragment.setSecondaryOnCreateView { binding ->
            binding.showTechnicalErrorSheetForSource(operation, { fragment.dismiss() }, { retry() })
        }
        fragment.showNow(activity.supportFragmentManager, null)
    }

    private companion object {
        /**
         * Tag used when cancellation errors are logged to Crashlytics.
         */
        private const val LOG_TAG = "ArticleContentReadingListControlHolder"
    }
}
