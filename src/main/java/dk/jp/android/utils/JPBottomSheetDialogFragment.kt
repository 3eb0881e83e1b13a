/*
 * Shows a bottom sheet dialog whose layout holds three panels: loading, general content and gift,
 * and each call to applyContentBinding leaves exactly one of them visible. Callers register
 * suspend callbacks before the view is created. onCreateView inflates the layout and starts each
 * registered callback in its own coroutine, switching to the matching panel once a content or gift
 * callback returns. loadGiftStatistics asks the article list view model, reached through the
 * hosting activity, for gift statistics and sends every outcome to a panel: the gift sharing
 * panel, a limit notice, a login prompt, a no-connection notice or a technical error whose retry
 * calls loadGiftStatistics again with the same binding and article. onResume refreshes which share
 * buttons are enabled.
 */
package dk.jp.android.utils

import android.app.Activity
import java.lang.ref.WeakReference
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding
import databinding.BottomSheetBinding
import databinding.BottomSheetDialogBinding
import databinding.BottomSheetDialogContentGiftBinding
import dk.jp.android.app.JpApplication
import dk.jp.android.entities.bff.gift.getGiftLimitWithFallback
import dk.jp.android.entities.bff.gift.getGiftsGivenWithFallback
import dk.jp.android.entities.bff.gift.getHasLimitBeenReached
import dk.jp.android.entities.bff.gift.getNativeAppTokenHttpUrl
import dk.jp.android.entities.bff.gift.hasLimitBeenReachedAndArticleHasNotAlreadyBeenGiven
import dk.jp.android.entities.capi.article.Article
import enums.GiftShareChannel
import gift.GiftResultStatus as ArticleGiftResult
import app.util.bindGiftButtons
import app.util.findArticleListActivity
import app.util.coroutineScope
import app.util.isEmailAvailable
import app.util.isMessengerAvailable
import app.util.isSmsAvailable
import app.util.setGiftDescription
import app.util.showGiftLimitSheet
import app.util.showMissingInternetSheet
import app.util.showNoAccessGiftSheet
import app.util.showTechnicalErrorRetrySheet
import app.util.hideExtrasIfAuthorized
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import dk.jp.android.R.string as AppStringResources

/**
 * Callbacks are read only in onCreateView, so they must be set before the view is created; setting
 * one later has no effect until a new view is created.
 */
class JPBottomSheetDialogFragment : LockedToPortraitBottomSheetDialogFragment() {

    /**
     * Runs against the whole dialog binding and switches no panel by itself, so it can start
     * loadGiftStatistics with its receiver as the binding.
     */
    var primaryOnCreateView: (suspend BottomSheetDialogBinding.() -> Unit)? = null
    /**
     * Runs against the content panel, and the content panel is made visible once it returns.
     */
    var secondaryOnCreateView: (suspend BottomSheetBinding.() -> Unit)? = null
    /**
     * Runs against the gift panel, and the gift panel is made visible once it returns; it has no
     * setter method and is assigned through the property.
     */
    var tertiaryOnCreateView: (suspend BottomSheetDialogContentGiftBinding.() -> Unit)? = null

    /**
     * Replaces any earlier primary callback, including one set through setPrimaryOnCreateView,
     * because both write the same field.
     */
    fun doOnCreateView(doOnCreateView: suspend BottomSheetDialogBinding.() -> Unit) {
        primaryOnCreateView = doOnCreateView
    }

    /**
     * Replaces any earlier secondary callback, including one set through setSecondaryOnCreateView.
     */
    fun doOnCreateContentView(doOnCreateView: suspend BottomSheetBinding.() -> Unit) {
        secondaryOnCreateView = doOnCreateView
    }

    /** As doOnCreateView, for callers that take the binding as a parameter. */
    @JvmName("setPrimaryOnCreateViewWithBinding")
    fun setPrimaryOnCreateView(onCreateView: suspend (BottomSheetDialogBinding) -> Unit) {
        // Wrapping the parameter-style lambda as a receiver lambda lets both setter styles share
        // one field, so whichever is called last wins.
        primaryOnCreateView = { onCreateView(this) }
    }

    /** As doOnCreateContentView, for callers that take the binding as a parameter. */
    @JvmName("setSecondaryOnCreateViewWithBinding")
    fun setSecondaryOnCreateView(onCreateView: suspend (BottomSheetBinding) -> Unit) {
        secondaryOnCreateView = { onCreateView(this) }
    }

    /**
     * Returns the inflated root at once; the callbacks run later in coroutines, so panel contents
     * and visibility may still change after the view is returned.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BottomSheetDialogBinding.inflate(inflater, container, false)
        binding.closeButton.setOnClickListener {
            // The dismiss call goes through the application's click throttle instead of running
            // inside the click handler.
            JpApplication.ticker.throttle {
                this@JPBottomSheetDialogFragment.dismiss()
            }
        }

        // Each set callback gets its own coroutine on the root view's scope on the main
        // dispatcher, none is awaited, and they may interleave at suspension points.
        primaryOnCreateView?.let { binding.root.coroutineScope.launch(Dispatchers.Main) { it(binding) } }
        secondaryOnCreateView?.let {
            binding.root.coroutineScope.launch(Dispatchers.Main) {
                it(binding.bottomSheetDialogContent)
                // Switching only after the callback returns means the panel is filled before it is
                // shown; if both content and gift callbacks are set, whichever finishes last
                // decides the visible panel.
                applyContentBinding(binding, binding.bottomSheetDialogContent)
            }
        }
        tertiaryOnCreateView?.let {
            binding.root.coroutineScope.launch(Dispatchers.Main) {
                it(binding.bottomSheetDialogContentGift)
                applyContentBinding(binding, binding.bottomSheetDialogContentGift)
            }
        }
        return binding.root
    }

    /**
     * Runs on every resume, so button states follow share channel availability after the user
     * returns from another screen or app.
     */
    override fun onResume() {
        super.onResume()
        // When there is no view or the context does not lead to an article list activity, nothing
        // changes and the buttons keep their previous enabled state.
        view?.let { fragmentView ->
            val appCompatActivity = findArticleListActivity(fragmentView.context)
            if (appCompatActivity != null) {
                // bind re-creates a binding over the existing view tree, as the fragment keeps no
                // binding field between onCreateView and here.
                BottomSheetDialogBinding.bind(fragmentView).bottomSheetDialogContentGift.apply {
                    smsButton.isEnabled = appCompatActivity.isSmsAvailable
                    messengerButton.isEnabled = appCompatActivity.isMessengerAvailable
                    emailButton.isEnabled = appCompatActivity.isEmailAvailable
                }
            }
        }
    }

    /**
     * Picks the visible panel by the runtime type of contentBinding: a content binding shows the
     * content panel, a gift binding shows the gift panel, and any other binding falls to the else
     * branch, which shows the loading panel. Each branch sets all three panels, so the result does
     * not depend on the previous state.
     */
    private fun applyContentBinding(binding: BottomSheetDialogBinding, contentBinding: ViewBinding) {
        when (contentBinding) {
            is BottomSheetBinding -> {
                binding.bottomSheetDialogContentLoading.root.visibility = View.GONE
                binding.bottomSheetDialogContent.root.visibility = View.VISIBLE
                binding.bottomSheetDialogContentGift.root.visibility = View.GONE
            }
            is BottomSheetDialogContentGiftBinding -> {
                binding.bottomSheetDialogContentLoading.root.visibility = View.GONE
                binding.bottomSheetDialogContent.root.visibility = View.GONE
                binding.bottomSheetDialogContentGift.root.visibility = View.VISIBLE
            }
            else -> {
                binding.bottomSheetDialogContentLoading.root.visibility = View.VISIBLE
                binding.bottomSheetDialogContent.root.visibility = View.GONE
                binding.bottomSheetDialogContentGift.root.visibility = View.GONE
            }
        }
    }

    /**
     * Must run on the main thread, since every branch changes view visibility and content
     * directly. Each outcome replaces the visible panel through updateContentBinding or
     * updateGiftContent, and every retry action re-enters this method from the top, including the
     * login check.
     */
    suspend fun loadGiftStatistics(binding: BottomSheetDialogBinding, article: Article) {
        val articleListActivity = findArticleListActivity(binding.root.context)
        val articleListViewRef = articleListActivity?.articleListViewModelRef
        // Null when no article list activity is found, its reference is unset or the view model
        // has been collected; that null goes to the else branch and shows the technical error.
        val isLoggedIn = articleListViewRef?.get()?.isLoggedIn()
        when {
            isLoggedIn == true -> {
                // If the view model disappears between the login check and this call, the elvis
                // fallback yields FAILED with null statistics, so the failure branch handles it.
                val (giftResult, statistics) =
                    articleListViewRef?.get()?.fetchGiftStatistics()
                        ?: ArticleGiftResult.FAILED to null
                when (giftResult) {
                    ArticleGiftResult.FAILED -> {
                        binding.updateContentBinding { bottomSheetDialogContentBinding ->
                            bottomSheetDialogContentBinding.showTechnicalErrorRetrySheet(
                                AppStringResources.bottom_sheet_dialog_fragment_technical_error_gift_description
                            ) {
                                loadGiftStatistics(binding, article)
                            }
                        }
                    }
                    ArticleGiftResult.SUCCESSFUL -> {
                        if (statistics != null) {
                            // When this returns true the limit sheet replaces the gift panel;
                            // otherwise the gift panel is shown, even when getHasLimitBeenReached
                            // is true, with that flag passed on to bindGiftButtons.
                            val hasReachedLimitAndHasNotAlreadyBeenGivenAnArticle =
                                statistics.hasLimitBeenReachedAndArticleHasNotAlreadyBeenGiven(article.id)

                            if (hasReachedLimitAndHasNotAlreadyBeenGivenAnArticle) {
                                binding.updateContentBinding { bottomSheetDialogContentBinding ->
                                    bottomSheetDialogContentBinding.showGiftLimitSheet(limit = statistics.getGiftLimitWithFallback())
                                }
                            } else {
                                binding.updateGiftContent { bottomSheetDialogGiftContentBinding ->
                                    bottomSheetDialogGiftContentBinding.setGiftDescription(
                                        statistics.getGiftLimitWithFallback() - statistics.getGiftsGivenWithFallback(),
                                        statistics.getGiftLimitWithFallback()
                                    )
                                    // Each callback given here maps to a panel change: loading
                                    // while a share runs, an error or notice panel on failure, or
                                    // closing the dialog.
                                    bottomSheetDialogGiftContentBinding.bindGiftButtons(
                                        article = article,
                                        giftUrl = statistics.getNativeAppTokenHttpUrl(article.id),
                                        isGiftLimitReached = statistics.getHasLimitBeenReached(),
                                        setLoadingVisibility = {
                                            applyContentBinding(binding, binding.bottomSheetDialogContentLoading)
                                        },
                                        handleBackendError = { giftResult ->
                                            when (giftResult) {
                                                // This branch changes no panel, so the spinner set
                                                // by setLoadingVisibility stays until something else
                                                // switches or dismisses the sheet.
                                                ArticleGiftResult.SUCCESSFUL -> {
                                                    // Noop
                                                }
                                                // A backend failure after a share attempt offers a
                                                // retry that reloads the statistics instead of
                                                // repeating the share.
                                                ArticleGiftResult.FAILED -> {
                                                    binding.updateContentBinding { bottomSheetDialogContentBinding ->
                                                        bottomSheetDialogContentBinding.showTechnicalErrorRetrySheet(
                                                            AppStringResources.bottom_sheet_dialog_fragment_technical_error_gift_description
                                                        ) {
                                                            loadGiftStatistics(binding, article)
                                                        }
                                                    }
                                                }
                                                // Retrying from here reloads the statistics, which
                                                // redraws the gift panel with fresh counts if the
                                                // connection is back.
                                                ArticleGiftResult.MISSING_INTERNET_CONNECTION -> {
                                                    binding.updateContentBinding { bottomSheetDialogContentBinding ->
                                                        bottomSheetDialogContentBinding.showMissingInternetSheet(
                                                            tryAgain = {
                                                                loadGiftStatistics(binding, article)
                                                            }
                                                        )
                                                    }
                                                }
                                                // Shows the same login prompt as the top-level
                                                // UNAUTHORIZED result, so access lost during a share
                                                // ends in the same place as access missing at load
                                                // time.
                                                ArticleGiftResult.UNAUTHORIZED -> {
                                                    binding.updateContentBinding { bottomSheetDialogContentBinding ->
                                                        bottomSheetDialogContentBinding.showNoAccessGiftSheet(
                                                            onDone = {
                                                                dismiss()
                                                            },
                                                            loginAction = { activityReference ->
                                                                articleListViewRef?.get()?.authManager?.login(WeakReference<Activity>(activityReference.get()))
                                                            }
                                                        )

                                                        // The lambda passed to hideExtrasIfAuthorized re-reads the
                                                        // view model reference on every call, so it returns
                                                        // false once the reference no longer yields a view
                                                        // model.
                                                        lifecycleScope.launch(Dispatchers.Main) {
                                                            bottomSheetDialogContentBinding.hideExtrasIfAuthorized {
                                                                articleListViewRef?.get()?.isAuthorized() == true
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        },
                                        handleLocalError = { giftStatisticsCheckResult ->
                                            when (giftStatisticsCheckResult) {
                                                // Uses the same statistics snapshot as the gift
                                                // panel, so the limit shown matches the one in the
                                                // description.
                                                GiftShareChannel.LIMIT_REACHED -> {
                                                    binding.updateContentBinding { bottomSheetDialogContentBinding ->
                                                        bottomSheetDialogContentBinding.showGiftLimitSheet(
                                                            limit = statistics.getGiftLimitWithFallback()
                                                        )
                                                    }
                                                }
                                                else -> {
                                                    // Every channel value other than LIMIT_REACHED is
                                                    // handled as a technical error whose retry reloads
                                                    // the statistics.
                                                    binding.updateContentBinding { bottomSheetDialogContentBinding ->
                                                        bottomSheetDialogContentBinding.showTechnicalErrorRetrySheet(
                                                            AppStringResources.bottom_sheet_dialog_fragment_technical_error_gift_description
                                                        ) {
                                                            loadGiftStatistics(binding, article)
                                                        }
                                                    }
                                                }
                                            }
                                        },
                                        dismiss = {
                                            dismiss()
                                        }
                                    )
                                }
                            }
                        }
                    }
                    // Raised by the statistics fetch itself, before any gift panel is bound; the
                    // retry starts the whole load again.
                    ArticleGiftResult.MISSING_INTERNET_CONNECTION -> {
                        binding.updateContentBinding { bottomSheetDialogContentBinding ->
                            bottomSheetDialogContentBinding.showMissingInternetSheet(
                                tryAgain = {
                                    loadGiftStatistics(binding, article)
                                }
                            )
                        }
                    }
                    // Reached when the user is logged in but the fetch reports no access.
                    ArticleGiftResult.UNAUTHORIZED -> {
                        binding.updateContentBinding { bottomSheetDialogContentBinding ->
                            bottomSheetDialogContentBinding.showNoAccessGiftSheet(
                                onDone = {
                                    dismiss()
                                },
                                loginAction = { activityReference ->
                                    articleListViewRef?.get()?.authManager?.login(WeakReference<Activity>(activityReference.get()))
                                }
                            )

                            // Launched in the fragment's lifecycleScope instead of the root view's
                            // scope, so this work is tied to the fragment's lifecycle.
                            lifecycleScope.launch(Dispatchers.Main) {
                                bottomSheetDialogContentBinding.hideExtrasIfAuthorized {
                                    articleListViewRef?.get()?.isAuthorized() == true
                                }
                            }
                        }
                    }
                }
            }
            // A user who is not logged in sees the login prompt without any statistics being
            // fetched.
            isLoggedIn == false -> {
                binding.updateContentBinding { bottomSheetDialogContentBinding ->
                    bottomSheetDialogContentBinding.showNoAccessGiftSheet(
                        onDone = {
                            dismiss()
                        },
                        loginAction = { activityReference ->
                            articleListViewRef?.get()?.authManager?.login(WeakReference<Activity>(activityReference.get()))
                        }
                    )

                    // Same lifecycle-bound launch as in the UNAUTHORIZED branch above, reading the
                    // view model reference anew on each check.
                    lifecycleScope.launch(Dispatchers.Main) {
                        bottomSheetDialogContentBinding.hideExtrasIfAuthorized {
                            articleListViewRef?.get()?.isAuthorized() == true
                        }
                    }
                }
            }
            else -> {
                binding.updateContentBinding { bottomSheetDialogContentBinding ->
                    bottomSheetDialogContentBinding.showTechnicalErrorRetrySheet(
                        AppStringResources.bottom_sheet_dialog_fragment_technical_error_gift_description
                    ) {
                        loadGiftStatistics(binding, article)
                    }
                }
            }
        }
    }

    /**
     * Fills the content panel first and then makes it the only visible panel, so the user never
     * sees it half updated; the updater is not a suspend function, so both steps happen in the
     * same main-thread pass.
     */
    private fun BottomSheetDialogBinding.updateContentBinding(updateContent: (BottomSheetBinding) -> Unit) {
        updateContent(bottomSheetDialogContent)
        applyContentBinding(binding = this, bottomSheetDialogContent)
    }

    /**
     * Same fill-then-show order as updateContentBinding, applied to the gift panel.
     */
    private fun BottomSheetDialogBinding.updateGiftContent(updateContent: (BottomSheetDialogContentGiftBinding) -> Unit) {
        updateContent(bottomSheetDialogContentGift)
        applyContentBinding(binding = this, bottomSheetDialogContentGift)
    }
}
