/*
 * Binds an article's share and gift buttons inside an article content list. On bind it builds a
 * plain-text ACTION_SEND intent from the article title and desktop URL, and it decides once
 * whether the gift controls are shown. The share button starts that intent and falls back to a
 * technical error sheet with retry if starting fails. The gift button opens a bottom sheet with
 * gift statistics when gifting applies. Both click handlers launch on the application-wide
 * coroutine scope and find the hosting ArticleListActivity from the clicked view's context.
 */
package app.article.holders

import android.content.Intent
import android.view.View
import app.content.items.ArticleContentItem
import app.content.items.ContentInterface
import app.util.findArticleListActivity
import app.util.showTechnicalErrorSheet
import app.util.toVisibility
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.R.string as AppStringResources
import dk.jp.android.BuildFlags
import databinding.ArticleContentShareGiftBinding
import dk.jp.android.app.JpApplication
import dk.jp.android.entities.capi.article.Article
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.utils.JPBottomSheetDialogFragment
import dk.jp.common.JPLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class ArticleContentShareGiftHolder(view: View) : ArticleContentHolder(view) {
    private val binding = ArticleContentShareGiftBinding.bind(view)
    /**
     * Kept so the gift sheet, opened later from a click, uses the article from the latest bind.
     */
    private var article: Article? = null

    override fun bindContent(content: ContentInterface) {
        // Other content types and a null article leave the holder's previous state and listeners
        // untouched.
        if (content !is ArticleContentItem) return
        content.article?.let {
            this.article = it

            // Gifting needs all three conditions: for example, a locked article needing light
            // access stays false, and locked == null counts as not locked.
            val showgift = BuildFlags.giftEnabled && it.locked == true && !it.articleIsNeedingLightAccess

            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, it.titles?.default?.trim())
            intent.putExtra(Intent.EXTRA_TEXT, it.desktopUrl)

            binding.shareButton.setOnClickListener { view ->
                JpApplication.applicationScope.launch {
                    tryStartShareIntent(view, intent)
                }
            }

            updateButtonVisibility(binding, showgift)
        }
    }

    /**
     * Re-registers the gift listener on every bind and shows or hides all four gift views
     * together, so a recycled holder never keeps the previous article's state.
     */
    private fun updateButtonVisibility(binding: ArticleContentShareGiftBinding, showgift: Boolean) {
        binding.giftButton.setOnClickListener { view ->
            JpApplication.applicationScope.launch {
                performShare(view, showgift)
            }
        }

        binding.giftDivider.visibility = showgift.toVisibility()
        binding.giftButton.visibility = showgift.toVisibility()
        binding.giftLabel.visibility = showgift.toVisibility()
        binding.giftSpacer.visibility = showgift.toVisibility()
    }

    private suspend fun performShare(view: View, showgift: Boolean) {
        coroutineScope {
            // The suspension ends only when the Main-thread block below resumes it, so
            // performShare returns after the sheet is shown, or right away when gifting is off.
            suspendCancellableCoroutine<Unit> { cancelableContinuation ->
                // Show gift bottom sheet
                launch(Dispatchers.Main) {
                    if (showgift) {
                        findArticleListActivity(view.context)?.let { articleListActivity ->
                            article?.let { acceptedArticle ->
                                JPBottomSheetDialogFragment().apply {
                                    setPrimaryOnCreateView {
                                        loadGiftStatistics(it, acceptedArticle)
                                    }
                                }.showNow(articleListActivity.supportFragmentManager, null)
                            }
                        }
                    }
                    // Resumes even when no sheet is shown (no activity or no article); otherwise
                    // the surrounding coroutineScope would never finish.
                    cancelableContinuation.resume(Unit)
                }
                // Only a cancellation that carries a cause is logged.
                cancelableContinuation.invokeOnCancellation { error ->
                    error?.let {
                        JPLog.logCrash(
                            Firebase.crashlytics,
                            "ArticleContentShareGiftHolder",
                            it
                        )
                    }
                }
            }
        }
    }

    private fun tryStartShareIntent(view: View, intent: Intent) {
        // When the context has no ArticleListActivity, the click silently does nothing.
        findArticleListActivity(view.context)?.let { activity ->
            try {
                activity.startActivity(intent)
            } catch (exception: Exception) {
                JPLog.logCrash(
                    Firebase.crashlytics,
                    "ArticleContentShareGiftHolder",
                    exception
                )
                showErrorSheet(activity, AppStringResources.bottom_sheet_dialog_fragment_technical_error_share_description) {
                    // Retry re-runs the same intent, so repeated failures keep reopening the error
                    // sheet.
                    this.tryStartShareIntent(view, intent)
                }
            }
        }
    }

    /**
     * Shows the shared technical error layout in the sheet's secondary view; dismiss closes this
     * sheet and tryAgain runs the given retry action.
     */
    private fun showErrorSheet(
        activity: ArticleListActivity,
        descriptionResId: Int,
        retryAction: (suspend () -> Unit)
    ) {
        JPBottomSheetDialogFragment().apply {
            setSecondaryOnCreateView { binding ->
                binding.showTechnicalErrorSheet(
                    descriptionRes = descriptionResId,
                    dismiss = {
                        dismiss()
                    }, tryAgain = { retryAction() }
                )
            }
        }.showNow(activity.supportFragmentManager, null)
    }
}
