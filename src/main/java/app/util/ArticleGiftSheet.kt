/*
 * Runs the gift-sharing flow for an article's bottom sheet and renders the sheet's gift-limit
 * description. bindGiftButtons attaches one handler to each of the four share buttons. Each
 * handler calls startGiftShare with a channel-specific share step. startGiftShare gets a gift URL
 * in one of three ways: it reuses a URL it was given, reports that the limit is reached, or asks
 * the backend through requestGift. When it has a URL, it runs the share step. The caller's
 * callbacks receive every result: loading, backend errors, local errors and dismissal.
 */
package app.util

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.app.JpApplication
import dk.jp.android.entities.bff.gift.GiftedContentCreated
import dk.jp.android.entities.capi.article.Article
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.common.JPLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import dk.jp.android.R.string as AppStringResources
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import databinding.BottomSheetDialogContentGiftBinding
import gift.GiftResultStatus as ArticleGiftResult
import enums.GiftShareChannel

/**
 * The channel-specific step that runs only after a gift URL is known. It receives the resolved URL
 * and the activity it should launch from.
 */
internal typealias SuspendShareAction =
    suspend (url: HttpUrl, activity: ArticleListActivity) -> Unit

/**
 * We get gift from the back-end
 */
private suspend fun requestGift(
    itemView: View,
    articleId: Int,
): Pair<ArticleGiftResult, GiftedContentCreated?> {
    // coroutineScope makes the launched lookup a child of the caller's coroutine.
    // suspendCancellableCoroutine suspends until that child resumes the continuation with a
    // result.
    return coroutineScope {
        suspendCancellableCoroutine<Pair<ArticleGiftResult, GiftedContentCreated?>> { continuation ->
            launch(Dispatchers.Main) {
                // The activity is found from the view's context, so a view that is detached or has
                // the wrong context ends up in the FAILED branch below.
                val articleListActivity = findArticleListActivity(itemView.context)
                // The view model is read through a reference that can yield null, even when the
                // activity exists.
                val articleListViewModel = articleListActivity?.articleListViewModelRef?.get()
                // If either the activity or the view model is missing, the result is FAILED with
                // no content. startGiftShare then passes that status to handleBackendError.
                if (articleListActivity == null || articleListViewModel == null) {
                    continuation.resume(Pair(ArticleGiftResult.FAILED, null))
                } else {
                    // fetchGift's status and content pair is passed back unchanged, so the content
                    // may still be null on success.
                    continuation.resume(
                        articleListViewModel.fetchGift(
                            articleId = articleId
                        )
                    )
                }
            }
            // The handler runs only on cancellation. A normal resume logs nothing, and a
            // cancellation without a cause is ignored.
            continuation.invokeOnCancellation { throwable: Throwable? ->
                if (throwable != null) {
                    JPLog.logCrash(
                        Firebase.crashlytics,
                        "BottomSheetDialogContentGiftBinding",
                        throwable.fillInStackTrace(),
                    )
                }
            }
        }
    }
}

// ================================================================== //
// ========================== Buttons handlers ====================== //
// ================================================================== //

private fun onClipboardClick(
    itemView: View,
    article: Article?,
    completeUrl: HttpUrl?,
    isGiftLimitReached: Boolean,
    setLoadingVisibility: () -> Unit,
    handleBackendError: (ArticleGiftResult) -> Unit,
    handleLocalError: (GiftShareChannel) -> Unit,
    dismiss: () -> Unit,
) {
    // startGiftShare does not suspend. It schedules its work on the activity's lifecycleScope, so
    // the real share runs there.
    JpApplication.applicationScope.launch {
        itemView.startGiftShare(
            completeUrl = completeUrl,
            isGiftLimitReached = isGiftLimitReached,
            handleLocalError = handleLocalError,
            setLoadingVisibility = setLoadingVisibility,
            handleBackendError = handleBackendError,
            article = article,
        ) { nativeAppTokenUrl, activity ->
            activity.copyLinkSuspend(
                link = itemView.resources.getString(
                    AppStringResources.bottom_sheet_dialog_fragment_article_gift_clip_board_label
                ),
                url = nativeAppTokenUrl,
            ) { success ->
                if (success) {
                    // The confirmation is shown before dismiss(). A failed copy skips both and
                    // leaves the sheet open for the local-error handler.
                    activity.showSnackbarMessage(
                        activity.getString(
                            AppStringResources.bottom_sheet_dialog_fragment_article_gift_button_clip_board_copied
                        ), true
                    )
                    dismiss()
                } else {
                    // CLIP_BOARD tells the error handler which channel failed.
                    handleLocalError(GiftShareChannel.CLIP_BOARD)
                }
            }
        }
    }
}

/**
 * Formats the gift URL into the SMS body string. The sheet is dismissed only if sending succeeds.
 */
private fun onSmsClick(
    itemView: View,
    article: Article?,
    completeUrl: HttpUrl?,
    isGiftLimitReached: Boolean,
    setLoadingVisibility: () -> Unit,
    handleBackendError: (ArticleGiftResult) -> Unit,
    handleLocalError: (GiftShareChannel) -> Unit,
    dismiss: () -> Unit,
) {
    JpApplication.applicationScope.launch {
        itemView.startGiftShare(
            completeUrl = completeUrl,
            isGiftLimitReached = isGiftLimitReached,
            handleLocalError = handleLocalError,
            setLoadingVisibility = setLoadingVisibility,
            handleBackendError = handleBackendError,
            article = article,
        ) { nativeAppTokenUrl, activity ->
            activity.sendSmsSuspend(
                extraText = itemView.resources.getString(
                    AppStringResources.bottom_sheet_dialog_fragment_article_gift_sms_body,
                    nativeAppTokenUrl.toString(),
                ),
            ) { success ->
                if (!success) {
                    // On failure, the sheet stays open and the SMS channel is reported.
                    handleLocalError(GiftShareChannel.SMS)
                } else {
                    dismiss()
                }
            }
        }
    }
}

/**
 * Passes the URL itself to the messenger share step instead of formatting it into text.
 */
private fun onMessengerClick(
    itemView: View,
    article: Article?,
    completeUrl: HttpUrl?,
    isGiftLimitReached: Boolean,
    setLoadingVisibility: () -> Unit,
    handleBackendError: (ArticleGiftResult) -> Unit,
    handleLocalError: (GiftShareChannel) -> Unit,
    dismiss: () -> Unit,
) {
    JpApplication.applicationScope.launch {
        itemView.startGiftShare(
            completeUrl = completeUrl,
            isGiftLimitReached = isGiftLimitReached,
            handleLocalError = handleLocalError,
            setLoadingVisibility = setLoadingVisibility,
            handleBackendError = handleBackendError,
            article = article,
        ) { nativeAppTokenUrl, activity ->
            activity.shareMessengerSuspend(
                url = nativeAppTokenUrl,
            ) { success ->
                if (!success) {
                    // On failure, the sheet stays open and the messenger channel is reported.
                    handleLocalError(GiftShareChannel.MESSENGER)
                } else {
                    dismiss()
                }
            }
        }
    }
}

/**
 * Puts the gift URL into the email body. The subject is a fixed string resource.
 */
private fun onEmailClick(
    itemView: View,
    article: Article?,
    completeUrl: HttpUrl?,
    isGiftLimitReached: Boolean,
    setLoadingVisibility: () -> Unit,
    handleBackendError: (ArticleGiftResult) -> Unit,
    handleLocalError: (GiftShareChannel) -> Unit,
    dismiss: () -> Unit,
) {
    JpApplication.applicationScope.launch {
        itemView.startGiftShare(
            completeUrl = completeUrl,
            isGiftLimitReached = isGiftLimitReached,
            handleLocalError = handleLocalError,
            setLoadingVisibility = setLoadingVisibility,
            handleBackendError = handleBackendError,
            article = article,
        ) { nativeAppTokenUrl, activity ->
            activity.sendEmailSuspend(
                subject = itemView.resources.getString(
                    AppStringResources.bottom_sheet_dialog_fragment_article_gift_email_subject
                ),
                extraText = itemView.resources.getString(
                    AppStringResources.bottom_sheet_dialog_fragment_article_gift_email_body,
                    nativeAppTokenUrl.toString(),
                ),
            ) { success ->
                if (!success) {
                    // On failure, the sheet stays open and the email channel is reported.
                    handleLocalError(GiftShareChannel.EMAIL)
                } else {
                    dismiss()
                }
            }
        }
    }
}

// ================================================================== //
// =========================== Share gift =========================== //
// ================================================================== //

private fun View.startGiftShare(
    completeUrl: HttpUrl?,
    isGiftLimitReached: Boolean,
    handleLocalError: (GiftShareChannel) -> Unit,
    setLoadingVisibility: () -> Unit,
    handleBackendError: (ArticleGiftResult) -> Unit,
    article: Article?,
    shareActionSuspend: SuspendShareAction,
) {
    // If no ArticleListActivity can be found, nothing happens and no callback fires.
    val activity = findArticleListActivity(context)
    if (activity != null) {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            // A null article ends the flow before the loading indicator is shown or any callback
            // fires, even when completeUrl is set.
            if (article == null) return@launch
            val articleId = article.id
            // A URL that already exists is reused directly, skipping both the limit check and the
            // backend request.
            val giftUrl = if (completeUrl != null) {
                completeUrl
            } else {
                when {
                    // With no URL and the limit used up, the flow reports LIMIT_REACHED and shares
                    // nothing.
                    isGiftLimitReached -> {
                        // Used all gift
                        handleLocalError(GiftShareChannel.LIMIT_REACHED)
                        null
                    }
                    else -> {
                        // New gift is available
                        setLoadingVisibility()
                        // The loading indicator is shown before this suspending request. This
                        // function does not hide it again.
                        val (articleGiftResultEnum, giftedContentCreated) = requestGift(
                            itemView = this@startGiftShare,
                            articleId = articleId
                        )
                        when (articleGiftResultEnum) {
                            // A SUCCESSFUL status can still produce nothing to share. Missing
                            // content is logged to Crashlytics and yields null.
                            ArticleGiftResult.SUCCESSFUL -> {
                                when {
                                    giftedContentCreated == null -> {
                                        JPLog.logCrash(
                                            Firebase.crashlytics,
                                            getActivityName(activity),
                                            Exception("\"giftedContentCreated == null\" while " +
                                                    "\"articleGiftResultEnum == ArticleGiftResultEnum.SUCCESSFUL\"")
                                                .fillInStackTrace(),
                                            "",
                                        )
                                        // A null nativeAppTokenUrl, or a string that
                                        // toHttpUrlOrNull cannot parse, also yields null, and that
                                        // case is not logged.
                                        null
                                    }
                                    else -> {
                                        // Gift successful
                                        giftedContentCreated.nativeAppTokenUrl?.toHttpUrlOrNull()
                                    }
                                }
                            }
                            else -> {
                                // Every status other than SUCCESSFUL goes to handleBackendError
                                // and nothing is shared.
                                handleBackendError(articleGiftResultEnum)
                                null
                            }
                        }
                    }
                }
            }
            // The share step runs only for a resolved URL. The error callbacks have already
            // handled every null case above.
            if (giftUrl != null) {
                shareActionSuspend(giftUrl, activity)
            }
        }
    }
}

/**
 * The arguments are captured when the buttons are bound. If giftUrl or isGiftLimitReached change
 * later, the buttons must be bound again before taps see the new values. Each tap starts its own
 * independent flow.
 */
fun BottomSheetDialogContentGiftBinding.bindGiftButtons(
    article: Article?,
    giftUrl: HttpUrl?,
    isGiftLimitReached: Boolean,
    setLoadingVisibility: () -> Unit,
    handleBackendError: (ArticleGiftResult) -> Unit,
    handleLocalError: (GiftShareChannel) -> Unit,
    dismiss: () -> Unit,
) {
    // Every button passes the same arguments, so the buttons differ only in the share step and the
    // error channel.
    clipboardButton.setOnClickListener { view ->
        onClipboardClick(view, article, giftUrl, isGiftLimitReached,
            setLoadingVisibility, handleBackendError, handleLocalError, dismiss)
    }
    smsButton.setOnClickListener { view ->
        onSmsClick(view, article, giftUrl, isGiftLimitReached,
            setLoadingVisibility, handleBackendError, handleLocalError, dismiss)
    }
    messengerButton.setOnClickListener { view ->
        onMessengerClick(view, article, giftUrl, isGiftLimitReached,
            setLoadingVisibility, handleBackendError, handleLocalError, dismiss)
    }
    emailButton.setOnClickListener { view ->
        onEmailClick(view, article, giftUrl, isGiftLimitReached,
            setLoadingVisibility, handleBackendError, handleLocalError, dismiss)
    }
}

fun BottomSheetDialogContentGiftBinding.setGiftDescription(
    remaining: Int,
    maxGifts: Int,
) {
    // Two string resources are combined, and the limit sentence inside the description is shown in
    // bold.
    val textView = descriptionText
    // The limit sentence is formatted first. For example, with remaining = 3 and maxGifts = 10, it
    // contains both numbers.
    val limit = textView.resources.getString(
        AppStringResources.bottom_sheet_dialog_fragment_article_gift_description_extra,
        remaining,
        maxGifts,
    )
    // The description embeds maxGifts and the formatted limit sentence, so the limit text appears
    // inside desc.
    val desc = textView.resources.getString(
        AppStringResources.bottom_sheet_dialog_fragment_article_gift_description,
        maxGifts,
        limit,
    )

    // Bold the limit part inside the description
    val start = desc.indexOf(limit)
    // The span covers exactly the limit text. For example, if limit starts at index 40 and is 12
    // characters long, characters 40 to 51 are bolded. This assumes indexOf finds limit; if it
    // does not, start is -1.
    val end = limit.length + start
    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the span out of the bold
    // style.
    textView.text = SpannableString(desc).apply {
        setSpan(
            StyleSpan(Typeface.BOLD),
            start,
            end,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
    }
}
