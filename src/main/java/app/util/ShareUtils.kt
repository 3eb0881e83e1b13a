/*
 * Activity extension helpers that hand a link or text to the clipboard, email, SMS or a messenger
 * app, check whether those targets can be resolved, set screen orientation, start activities, and
 * keep the Firebase Cloud Messaging token and topic subscription in step with a stored preference.
 * The four share functions follow one pattern: they suspend the caller, run the work on the main
 * dispatcher, report success or failure through finishCallback, and only then resume. So the
 * caller continues only after the callback has run. Each availability property builds an intent
 * with the same action and scheme as its share call, so it checks the target that call would
 * start. Most failures are logged to Crashlytics through JPLog and are not rethrown.
 */
package app.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.messaging.messaging
import dk.jp.common.JPLog
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import dk.jp.android.R.string as AppStringResources
import okhttp3.HttpUrl

/**
 * Copies the URL to the clipboard and reports through finishCallback whether setPrimaryClip
 * completed without throwing.
 */
suspend fun AppCompatActivity.copyLinkSuspend(
    link: String,
    url: HttpUrl,
    finishCallback: suspend (Boolean) -> Unit
) = coroutineScope {
    // The coroutine stays suspended until the launched job calls resume, and coroutineScope also
    // waits for that child job, so this function returns only after finishCallback has finished.
    suspendCancellableCoroutine<Unit> { continuation ->
        launch(Dispatchers.Main) {
            try {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The link argument becomes the clip's label and the URL string becomes the copied
                // text, so pasting yields the URL.
                clipboard.setPrimaryClip(ClipData.newPlainText(link, url.toString()))
                finishCallback(true)
            } catch (e: Exception) {
                // Any exception from the clipboard lookup or the copy is logged under the
                // activity's name, and the caller gets false instead of an exception.
                JPLog.logCrash(
                    Firebase.crashlytics,
                    getActivityName(this@copyLinkSuspend),
                    e.fillInStackTrace()
                )
                finishCallback(false)
            }
            // Resume sits after the try and catch, so the waiting caller is released on both
            // success and failure.
            continuation.resume(Unit)
        }
        // Runs if the suspended caller is cancelled; only a non-null cause is logged.
        continuation.invokeOnCancellation { e ->
            if (e != null) {
                JPLog.logCrash(
                    Firebase.crashlytics,
                    getActivityName(this@copyLinkSuspend),
                    e.fillInStackTrace()
                )
            }
        }
    }
}

/**
 * True when some activity matches a mailto SENDTO intent, or when that lookup itself throws.
 */
val AppCompatActivity.isEmailAvailable: Boolean
    get() = Intent(
        Intent.ACTION_SENDTO,
        Uri.parse("mailto:")
    ).canResolveIntent(this)

val AppCompatActivity.isSmsAvailable: Boolean
    get() = Intent(
        Intent.ACTION_SENDTO,
        Uri.parse("smsto:")
    ).canResolveIntent(this)

/**
 * Opens a mail composer with the subject and body prefilled, using the same suspend, callback and
 * resume pattern as copyLinkSuspend.
 */
suspend fun AppCompatActivity.sendEmailSuspend(
    subject: String,
    extraText: String,
    finishCallback: suspend (Boolean) -> Unit
) = coroutineScope {
    suspendCancellableCoroutine<Unit> { continuation ->
        launch(Dispatchers.Main) {
            try {
                val sendEmailIntent = Intent(
                    Intent.ACTION_SENDTO,
                    Uri.parse("mailto:")
                ).apply {
                    putExtra(Intent.EXTRA_SUBJECT, subject)
                    putExtra(Intent.EXTRA_TEXT, extraText)
                }
                // With no matching mail app, startActivity throws ActivityNotFoundException; the
                // catch below turns that into finishCallback(false).
                startActivity(sendEmailIntent)
                finishCallback(true)
            } catch (e: Exception) {
                JPLog.logCrash(
                    Firebase.crashlytics,
                    getActivityName(this@sendEmailSuspend),
                    e.fillInStackTrace()
                )
                finishCallback(false)
            }
            continuation.resume(Unit)
        }
        continuation.invokeOnCancellation { e ->
            if (e != null) {
                JPLog.logCrash(
                    Firebase.crashlytics,
                    getActivityName(this@sendEmailSuspend),
                    e.fillInStackTrace()
                )
            }
        }
    }
}

/**
 * Opens an SMS composer with extraText prefilled, following the same suspend, callback and resume
 * pattern.
 */
suspend fun AppCompatActivity.sendSmsSuspend(
    extraText: String,
    finishCallback: suspend (Boolean) -> Unit
) = coroutineScope {
    suspendCancellableCoroutine<Unit> { continuation ->
        launch(Dispatchers.Main) {
            try {
                val sendSmsIntent = Intent(
                    Intent.ACTION_SENDTO,
                    Uri.parse("smsto:")
                ).apply {
                    // The message text goes in the "sms_body" extra, not EXTRA_TEXT.
                    putExtra("sms_body", extraText)
                }
                startActivity(sendSmsIntent)
                finishCallback(true)
            } catch (e: Exception) {
                JPLog.logCrash(
                    Firebase.crashlytics,
                    getActivityName(this@sendSmsSuspend),
                    e.fillInStackTrace()
                )
                finishCallback(false)
            }
            continuation.resume(Unit)
        }
        continuation.invokeOnCancellation { e ->
            if (e != null) {
                JPLog.logCrash(
                    Firebase.crashlytics,
                    getActivityName(this@sendSmsSuspend),
                    e.fillInStackTrace()
                )
            }
        }
    }
}

/**
 * Opens the messenger share screen for the URL, following the same suspend, callback and resume
 * pattern.
 */
suspend fun AppCompatActivity.shareMessengerSuspend(
    url: HttpUrl,
    finishCallback: suspend (Boolean) -> Unit
) = coroutineScope {
    suspendCancellableCoroutine<Unit> { continuation ->
        launch(Dispatchers.Main) {
            try {
                val shareIntent = Intent(
                   Intent.ACTION_VIEW,
                   Uri.parse("fb-messenger://share?link=$url")
                )
                startActivity(shareIntent)
                finishCallback(true)
            } catch (e: Exception) {
                JPLog.logCrash(
                    Firebase.crashlytics,
                    getActivityName(this@shareMessengerSuspend),
                    e.fillInStackTrace()
                )
                finishCallback(false)
            }
            continuation.resume(Unit)
        }
        continuation.invokeOnCancellation { e ->
            if (e != null) {
                JPLog.logCrash(
                    Firebase.crashlytics,
                    getActivityName(this@shareMessengerSuspend),
                    e.fillInStackTrace()
                )
            }
        }
    }
}

/**
 * Checks with an empty link value, because only the scheme and action decide which app matches.
 */
val AppCompatActivity.isMessengerAvailable: Boolean
    get() = Intent(
        Intent.ACTION_VIEW,
        Uri.parse("fb-messenger://share?link=")
    ).canResolveIntent(this)

// If the lookup itself fails, the intent is assumed to be resolvable.
private fun Intent.canResolveIntent(activity: AppCompatActivity): Boolean =
    try {
        // MATCH_ALL widens the package manager query; a non-null result means at least one
        // activity can handle the intent.
        resolveActivityInfo(
            activity.packageManager,
            PackageManager.MATCH_ALL
        ) != null
    } catch (e: Exception) {
        true
    }

/**
 * Lets the activity follow the user's rotation setting instead of staying fixed to portrait.
 */
fun AppCompatActivity.setUserOrientation(fullUser: Boolean = false) {
    val screenOrientation =
        if (fullUser)
            ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        else
            ActivityInfo.SCREEN_ORIENTATION_USER
    // If setting the requested orientation throws, the exception is logged and not rethrown to the
    // caller.
    try {
        requestedOrientation = screenOrientation
    } catch (e: Exception) {
        JPLog.logCrash(
            Firebase.crashlytics,
            getActivityName(this),
            e.fillInStackTrace()
        )
    }
}

/**
 * Locks the activity to portrait; a failure is logged instead of thrown.
 */
fun AppCompatActivity.setPortraitOrientation() {
    try {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    } catch (e: Exception) {
        JPLog.logCrash(
            Firebase.crashlytics,
            getActivityName(this),
            e.fillInStackTrace()
        )
    }
}

/**
 * Starts the intent without throwing. The caller gets no signal if it failed; the failure appears
 * only in the Crashlytics log.
 */
fun AppCompatActivity.safeStartActivity(intent: Intent) {
    try {
        startActivity(intent)
    } catch (e: Exception) {
        JPLog.logCrash(
            Firebase.crashlytics,
            getActivityName(this),
            e.fillInStackTrace()
        )
    }
}

/**
 * Fetches the current FCM token. All three listeners only log the result; the token is neither
 * stored nor returned.
 */
fun AppCompatActivity.renewToken() {
    Firebase.messaging.token
        .addOnSuccessListener {
            JPLog.logInfo(
                getActivityName(this),
                "FCM token: $it"
            )
        }
        .addOnFailureListener {
            JPLog.logCrash(
                Firebase.crashlytics,
                getActivityName(this),
                it.fillInStackTrace(),
                "FCM renew token failed"
            )
        }
        .addOnCanceledListener {
            JPLog.logInfo(
                getActivityName(this),
                "FCM renew token canceled"
            )
        }
}

/**
 * Subscribes to or unsubscribes from the configured FCM topic, depending on the stored
 * notification preference, once a token has been obtained.
 */
fun AppCompatActivity.syncNotificationSubscription() {
    val crashlytics = Firebase.crashlytics
    val preferences = getDefaultPreferences(this)
    val notificationsKey = getString(AppStringResources.sharedpreferences_notification_key)
    val topic = getString(AppStringResources.firebase_cloud_messages_topic)
    val areNotificationsEnabled =
        preferences.getBoolean(notificationsKey, true)
    // This word appears in every log message below, so each entry shows which direction was
    // attempted.
    val subscribingUnsubscribingString =
        if (areNotificationsEnabled)
            "subscribed"
        else
            "unsubscribed"
    // The topic change starts only inside the token success listener; if fetching the token fails
    // or is cancelled, no subscription change is tried.
    Firebase.messaging.token
        .addOnSuccessListener { token ->
            JPLog.logInfo(
                getActivityName(this),
                "FCM areNotificationsEnabled: $areNotificationsEnabled" +
                "\nFCM subscribingUnsubscribingString: $subscribingUnsubscribingString" +
                "\nFCM token: $token"
            )
            // The catch handles exceptions thrown while starting the topic call; failures that
            // come later arrive at the failure listener instead.
            try {
                // Picks the subscribe or unsubscribe function reference, and this(topic) inside
                // with calls it. For example, with the preference false, this runs
                // unsubscribeFromTopic(topic).
                val operation =
                    with(
                        if (areNotificationsEnabled)
                            Firebase.messaging::subscribeToTopic
                        else
                            Firebase.messaging::unsubscribeFromTopic
                    ) {
                        this(topic)
                    }
                operation
                    .addOnSuccessListener {
                        JPLog.logInfo(
                            getActivityName(this),
                            "FCM $subscribingUnsubscribingString successfully to $topic"
                        )
                    }
                    .addOnFailureListener {
                        JPLog.logCrash(
                            crashlytics,
                            getActivityName(this),
                            it.fillInStackTrace(),
                            "FCM $subscribingUnsubscribingString to $topic failed"
                        )
                    }
                    .addOnCanceledListener {
                        // A cancelled task has no throwable, so an Exception is created here to
                        // carry the message into the crash log.
                        JPLog.logCrash(
                            crashlytics,
                            getActivityName(this),
                            Exception(
                                "FCM $subscribingUnsubscribingString to $topic canceled"
                            ).fillInStackTrace()
                        )
                    }
            } catch (e: Exception) {
                JPLog.logCrash(
                    crashlytics,
                    getActivityName(this@syncNotificationSubscription),
                    e.fillInStackTrace(),
                    "FCM $subscribingUnsubscribingString to $topic failed"
                )
            }
        }
        .addOnFailureListener {
            // Getting the token failed, so the topic subscription was left unchanged.
            JPLog.logCrash(
                crashlytics,
                getActivityName(this),
                it.fillInStackTrace(),
                "FCM $subscribingUnsubscribingString getTask failed to get token"
            )
        }
        .addOnCanceledListener {
            JPLog.logCrash(
                crashlytics,
                getActivityName(this),
                Exception(
                    "FCM $subscribingUnsubscribingString getTask canceled"
                ).fillInStackTrace()
            )
        }
}
