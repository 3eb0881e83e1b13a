/*
 * Extension functions that fill one shared bottom-sheet binding with titles, descriptions and
 * buttons for gift limits, missing access, reading-list and error cases. The public functions
 * build each sheet from private setters, which load a string from the view's own resources and
 * make that view visible; no setter hides a view, so anything not set keeps its earlier
 * visibility. Retry buttons launch their work on Dispatchers.Main in a new scope that is not tied
 * to any lifecycle. Clearing the reading list goes through showAccessSheet, which opens a
 * follow-up JPBottomSheetDialogFragment for each failure state and retries by calling itself
 * again.
 */
package app.util

import android.graphics.Paint
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import app.config.SubscriptionMatrix
import app.sync.ArticleLoader
import dk.jp.android.app.JpApplication
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.utils.JPBottomSheetDialogFragment
import java.lang.ref.WeakReference
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import dk.jp.android.R.string as AppStringResources
import dk.jp.android.R.drawable as DrawableRes
import databinding.BottomSheetBinding
import readinglist.AccessCheckerFactory
import readinglist.AccessState
import readinglist.ListOperation

/**
 * The retry coroutine runs in a new CoroutineScope with no parent Job, so leaving the screen does
 * not cancel it; unlike the other error sheets, nothing is dismissed on click.
 */
fun BottomSheetBinding.showMissingInternetSheet(tryAgain: suspend () -> Unit) {
    setTitle(AppStringResources.bottom_sheet_dialog_fragment_missing_internet_connection_title)
    setDescription(AppStringResources.bottom_sheet_dialog_fragment_missing_internet_connection_gift_description)
    setPrimaryButton(
        textRes = AppStringResources.bottom_sheet_dialog_fragment_missing_internet_connection_call_to_action,
        listener = { CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Main) { tryAgain() } },
    )
}

/**
 * The limit becomes the string argument of the description's format string, so a limit of 5 is
 * shown as "5".
 */
fun BottomSheetBinding.showGiftLimitSheet(limit: Int) {
    setTitle(AppStringResources.bottom_sheet_dialog_fragment_article_gift_limit_title)
    setDescriptionText(AppStringResources.bottom_sheet_dialog_fragment_article_gift_limit_description, limit.toString())
}

/**
 * launch returns at once, so dismiss runs right after the retry coroutine starts and does not wait
 * for tryAgain to finish.
 */
fun BottomSheetBinding.showTechnicalErrorSheet(
    descriptionRes: Int,
    dismiss: () -> Unit,
    tryAgain: suspend () -> Unit,
) {
    setTitle(AppStringResources.bottom_sheet_dialog_fragment_technical_error_title)
    setDescription(descriptionRes = descriptionRes)
    setPrimaryButton(
        textRes = AppStringResources.bottom_sheet_dialog_fragment_technical_error_call_to_action,
        listener = {
            CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Main) { tryAgain() }.also { dismiss() }
        },
    )
}

/**
 * Passes a dismiss that does nothing, so this sheet stays open when retry is tapped.
 */
fun BottomSheetBinding.showTechnicalErrorRetrySheet(
    descriptionRes: Int,
    tryAgain: suspend () -> Unit,
) {
    showTechnicalErrorSheet(descriptionRes, { }, tryAgain)
}

/**
 * Only the description text changes; the title and buttons keep whatever an earlier call set.
 */
fun BottomSheetBinding.setTechnicalErrorUniversal() {
    setDescription(AppStringResources.bottom_sheet_dialog_fragment_technical_error_universal)
}

fun BottomSheetBinding.setMissingInternetUniversal() {
    setDescription(AppStringResources.bottom_sheet_dialog_fragment_missing_internet_connection_universal)
}

/**
 * The description string must contain the logo placeholder that setDescriptionWithIcon replaces
 * with the icon.
 */
fun BottomSheetBinding.showReadingListEmptySheet() {
    setTitle(AppStringResources.article_reading_list_empty_title)
    setDescriptionWithIcon(
        descriptionRes = AppStringResources.article_reading_list_empty_description,
        iconRes = DrawableRes.ic_reading_list_add,
    )
}

/**
 * Matches showNoAccessSheet except for the description, which gets the name and a fixed count of
 * 5. The primary button calls onDone right after openUriIfOnline. The extra button runs
 * loginAction in the activity's lifecycleScope, so the login is cancelled if the activity is
 * destroyed, and calls onDone only after loginAction returns.
 */
fun BottomSheetBinding.showNoAccessGiftSheet(
    onDone: (() -> Unit)?,
    loginAction: suspend (WeakReference<ArticleListActivity>) -> Unit,
) {
    setFormattedTitle(
        AppStringResources.bottom_sheet_dialog_fragment_no_access_title,
        AppStringResources.bottom_sheet_dialog_fragment_no_access_title_suffix,
    )
    setDescriptionWithCount(
        descriptionRes = AppStringResources.bottom_sheet_dialog_fragment_no_access_gift_description,
        nameRes = AppStringResources.bottom_sheet_dialog_fragment_no_access_description_name,
        count = 5,
    )
    setPrimaryButton(
        AppStringResources.bottom_sheet_dialog_fragment_no_access_call_to_action
    ) {
        openUriIfOnline(it.context, SubscriptionMatrix.callToActionUrl())
        onDone?.invoke()
    }
    showOptionalTextAndButton(
        textRes = AppStringResources.bottom_sheet_dialog_fragment_no_access_extra_text,
        buttonRes = AppStringResources.bottom_sheet_dialog_fragment_no_access_extra_button
    ) {
        // When no ArticleListActivity is found from the view's context, the click does nothing and
        // onDone is not called.
        findArticleListActivity(it.context)?.let { activity ->
            activity.lifecycleScope.launch(Dispatchers.Main) {
                loginAction(WeakReference(activity))
                if (onDone != null) {
                    onDone()
                }
            }
        }
    }
}

/**
 * Its description format takes only the name argument; the buttons behave as in
 * showNoAccessGiftSheet.
 */
fun BottomSheetBinding.showNoAccessSheet(
    onDone: (() -> Unit)?,
    loginAction: suspend (WeakReference<ArticleListActivity>) -> Unit,
) {
    setFormattedTitle(
        AppStringResources.bottom_sheet_dialog_fragment_no_access_title,
        AppStringResources.bottom_sheet_dialog_fragment_no_access_title_suffix,
    )
    setDescriptionWithName(
        descriptionRes = AppStringResources.bottom_sheet_dialog_fragment_no_access_description,
        nameRes = AppStringResources.bottom_sheet_dialog_fragment_no_access_description_name,
    )
    setPrimaryButton(
        AppStringResources.bottom_sheet_dialog_fragment_no_access_call_to_action
    ) {
        openUriIfOnline(it.context, SubscriptionMatrix.callToActionUrl())
        onDone?.invoke()
    }
    showOptionalTextAndButton(
        textRes = AppStringResources.bottom_sheet_dialog_fragment_no_access_extra_text,
        buttonRes = AppStringResources.bottom_sheet_dialog_fragment_no_access_extra_button
    ) {
        findArticleListActivity(it.context)?.let { activity ->
            activity.lifecycleScope.launch(Dispatchers.Main) {
                loginAction(WeakReference(activity))
                if (onDone != null) {
                    onDone()
                }
            }
        }
    }
}

/**
 * Clears the reading list and then calls onDone in every branch. The follow-up sheets appear
 * before that call, so the calling sheet can be dismissed while they stay on screen. Each retry
 * calls this function again with the same fragmentManager, view and onDone, so it repeats the
 * whole clear attempt.
 */
private fun showAccessSheet(fragmentManager: FragmentManager, view: View, onDone: () -> Unit) {
    CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Main) {
        val accessChecker = AccessCheckerFactory(view.context.applicationContext).create()
        when (accessChecker.clearReadingList()) {
            AccessState.CLEARED -> {
                // Only the CLEARED state reloads the list; every other state shows a follow-up
                // sheet instead.
                accessChecker.syncReadingList(0, ArticleLoader.OFFLINE_WITH_FALLBACK)
            }
            // This sheet gets no title, description or primary button here; its secondary view
            // only sets the visibility of the extra views, checking access again when the view is
            // created.
            AccessState.UNAUTHORIZED -> {
                JPBottomSheetDialogFragment()
                    .apply {
                        setSecondaryOnCreateView {
                            // The extra views are hidden while the user has reading-list access.
                            it.hideExtrasIfAuthorized({
                                accessChecker.hasReadingListAccess()
                            })
                        }
                    }.also {
                        // showNow commits the fragment at once, so the sheet is already added when
                        // onDone runs below.
                        it.showNow(fragmentManager, null)
                    }
            }
            // A retry tap calls onDone through dismiss and then starts a new showAccessSheet,
            // which calls onDone again when it ends.
            AccessState.MISSING_INTERNET_CONNECTION -> {
                JPBottomSheetDialogFragment()
                    .apply {
                        setSecondaryOnCreateView {
                            it.showMissingInternetSheetForSource(ListOperation.CLEAR, onDone) {
                                showAccessSheet(fragmentManager, view, onDone)
                            }
                        }
                    }
                    .also {
                        it.showNow(fragmentManager, null)
                    }
            }
            else -> {
                // Any state other than the three named ones, including new AccessState values,
                // gets the technical-error sheet for the clear operation.
                JPBottomSheetDialogFragment()
                    .apply {
                        setSecondaryOnCreateView {
                            it.showTechnicalErrorSheetForSource(
                                errorSourceEnum = ListOperation.CLEAR,
                                dismiss = onDone,
                                tryAgain = { showAccessSheet(fragmentManager, view, onDone) },
                            )
                        }
                    }
                    .also {
                        it.showNow(fragmentManager, null)
                    }
            }
        }
        // For CLEARED this runs only after syncReadingList returns.
        onDone.invoke()
    }
}

/**
 * The clicked primary button view is passed on; its context supplies the application context for
 * the access checker. The extra button only calls dismiss.
 */
fun BottomSheetBinding.showClearReadingListSheet(
    fragmentManager: FragmentManager,
    dismiss: () -> Unit,
) {
    setTitle(AppStringResources.bottom_sheet_dialog_fragment_clear_reading_list_title)
    setDescription(AppStringResources.bottom_sheet_dialog_fragment_clear_reading_list_description)
    setPrimaryButton(
        textRes = AppStringResources.bottom_sheet_dialog_fragment_clear_reading_list_call_to_action,
        listener = {
            showAccessSheet(fragmentManager, it, dismiss)
        },
    )
    // A null textRes leaves extraText untouched, so only the underlined button is shown.
    showOptionalTextAndButton(
        textRes = null,
        buttonRes = AppStringResources.bottom_sheet_dialog_fragment_clear_reading_list_extra_button,
        listener = { dismiss() },
    )
}

/**
 * The when is an expression with no else, so it must list every ListOperation value; a new value
 * needs its own branch here and in showTechnicalErrorSheetForSource.
 */
fun BottomSheetBinding.showMissingInternetSheetForSource(
    errorSourceEnum: ListOperation,
    dismiss: () -> Unit,
    tryAgain: suspend () -> Unit,
) {
    val description = when (errorSourceEnum) {
        ListOperation.CLEAR -> AppStringResources.bottom_sheet_dialog_fragment_missing_internet_connection_clear_description
        ListOperation.ADD -> AppStringResources.bottom_sheet_dialog_fragment_missing_internet_connection_add_description
        ListOperation.REMOVE -> AppStringResources.bottom_sheet_dialog_fragment_missing_internet_connection_remove_description
    }
    setTitle(AppStringResources.bottom_sheet_dialog_fragment_missing_internet_connection_title)
    setDescription(description)
    setPrimaryButton(
        textRes = AppStringResources.bottom_sheet_dialog_fragment_missing_internet_connection_call_to_action,
        listener = {
            CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Main) { tryAgain() }
                .also { dismiss() }
        },
    )
}

/**
 * The function returns only after the three extra views have been updated. All three get the same
 * value: GONE when isAuthorized returns true, VISIBLE otherwise.
 */
suspend fun BottomSheetBinding.hideExtrasIfAuthorized(isAuthorized: suspend () -> Boolean) {
    coroutineScope {
        // Suspends until the extra views have been updated on the main thread
        suspendCoroutine<Unit> { continuation ->
            launch(Dispatchers.Main) {
                // isAuthorized is evaluated on the main thread.
                if (isAuthorized()) {
                    View.GONE
                } else {
                    View.VISIBLE
                }.run {
                    extraText.visibility = this
                    extraButton.visibility = this
                    extraContainer.visibility = this
                }
                continuation.resume(Unit)
            }
        }
    }
}

/**
 * Same layout and retry-then-dismiss order as showMissingInternetSheetForSource; only the strings
 * differ.
 */
fun BottomSheetBinding.showTechnicalErrorSheetForSource(
    errorSourceEnum: ListOperation,
    dismiss: () -> Unit,
    tryAgain: suspend () -> Unit,
) {
    val description = when (errorSourceEnum) {
        ListOperation.CLEAR -> AppStringResources.bottom_sheet_dialog_fragment_technical_error_clear_description
        ListOperation.ADD -> AppStringResources.bottom_sheet_dialog_fragment_technical_error_add_description
        ListOperation.REMOVE -> AppStringResources.bottom_sheet_dialog_fragment_technical_error_remove_description
    }
    setTitle(AppStringResources.bottom_sheet_dialog_fragment_technical_error_title)
    setDescription(description)
    setPrimaryButton(
        textRes = AppStringResources.bottom_sheet_dialog_fragment_technical_error_call_to_action,
        listener = {
            CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Main) { tryAgain() }
                .also { dismiss() }
        },
    )
}

/**
 * Sets the text and makes the title visible; a later call overwrites the text.
 */
private fun BottomSheetBinding.setTitle(titleRes: Int) {
    titleText.run {
        text = resources.getString(titleRes)
        visibility = View.VISIBLE
    }
}

/**
 * titleRes must be a format string with one argument, which is filled with the text of nameRes.
 */
private fun BottomSheetBinding.setFormattedTitle(titleRes: Int, nameRes: Int) {
    titleText.run {
        text = resources.getString(titleRes, resources.getString(nameRes))
        visibility = View.VISIBLE
    }
}

private fun BottomSheetBinding.setDescription(descriptionRes: Int) {
    descriptionText.run {
        text = resources.getString(descriptionRes)
        visibility = View.VISIBLE
    }
}

/**
 * Resolves the name to text first, then uses it as the single format argument through
 * setDescriptionText.
 */
private fun BottomSheetBinding.setDescriptionWithName(
    descriptionRes: Int,
    nameRes: Int,
) {
    setDescriptionText(descriptionRes, descriptionText.resources.getString(nameRes))
}

/**
 * The format string takes two arguments in this order: the name text, then the count as a string,
 * such as "5".
 */
private fun BottomSheetBinding.setDescriptionWithCount(
    descriptionRes: Int,
    nameRes: Int,
    count: Int,
) {
    descriptionText.run {
        text = resources.getString(descriptionRes, resources.getString(nameRes), count.toString())
        visibility = View.VISIBLE
    }
}

/**
 * The parameter named text hides the TextView's own text property, so the assignment needs
 * this.text.
 */
private fun BottomSheetBinding.setDescriptionText(descriptionRes: Int, text: String) {
    descriptionText.run {
        this.text = resources.getString(descriptionRes, text)
        visibility = View.VISIBLE
    }
}

/**
 * The icon is a square 1.5 times the line height, so a lineHeight of 40 px gives a 60 px icon. If
 * the drawable cannot be loaded, the return leaves the whole function, so the description keeps
 * its old text and visibility. The span covers the first "[READING_LIST_LOGO]" in the string. If
 * that placeholder starts at index 10, the span covers 10 to 29, because the placeholder is 19
 * characters long.
 */
private fun BottomSheetBinding.setDescriptionWithIcon(
    descriptionRes: Int,
    iconRes: Int,
) {
    with(descriptionText) {
        val size = (lineHeight * 1.5).roundToInt()
        (AppCompatResources.getDrawable(context, iconRes) ?: return)
            .apply {
                setBounds(0, 0, size, size)
            }.let {
                ImageSpan(it, ImageSpan.ALIGN_BOTTOM)
            }.let {
                val text = resources.getString(descriptionRes)
                // The icon replaces the logo placeholder inside the description
                SpannableStringBuilder(text).apply {
                    setSpan(
                        it,
                        text.indexOf("[READING_LIST_LOGO]"),
                        text.indexOf("[READING_LIST_LOGO]") + "[READING_LIST_LOGO]".length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                }
            }.run {
                descriptionText.text = this
            }
    }
    descriptionText.visibility = View.VISIBLE
}

/**
 * setOnClickListener replaces any earlier listener, so when the binding is reused only the latest
 * listener is kept.
 */
private fun BottomSheetBinding.setPrimaryButton(
    textRes: Int,
    listener: View.OnClickListener,
) {
    primaryButton.run {
        text = resources.getString(textRes)
        // Clicks go through the application's click throttle instead of calling the listener
        // directly.
        setOnClickListener { view ->
            JpApplication.ticker.throttle { listener.onClick(view) }
        }
        visibility = View.VISIBLE
    }
}

/**
 * extraContainer is always made visible. extraText is set only when textRes is not null and its
 * string is not blank; otherwise extraText keeps its earlier visibility.
 */
private fun BottomSheetBinding.showOptionalTextAndButton(
    textRes: Int?,
    buttonRes: Int,
    listener: View.OnClickListener,
) {
    extraContainer.visibility = View.VISIBLE
    textRes?.let {
        optionalText(extraContainer.resources.getString(it))?.run {
            extraText.text = this
            extraText.visibility = View.VISIBLE
        }
    }
    extraButton.run {
        // OR-ing the flag adds the underline and keeps any paint flags already set.
        paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
        text = resources.getString(buttonRes)
        setOnClickListener { view ->
            JpApplication.ticker.throttle { listener.onClick(view) }
        }
        visibility = View.VISIBLE
    }
}

/** The text, or null when it is blank, so an empty resource leaves the extra text hidden. */
private fun optionalText(text: String): String? = text.takeIf { it.isNotBlank() }
