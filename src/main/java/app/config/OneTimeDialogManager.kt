package app.config

import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.get
import dk.jp.android.entities.remoteConfig.OneTimeDialog
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.common.JPLog
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import dk.jp.android.R.string as AppStringResources
import dk.jp.android.BuildFlags
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import app.firebase.FirebaseProvider
import app.serialization.CacheHit
import app.serialization.SerializationInterface as CacheLookup

class OneTimeDialogManager(
    private val serializationInterface: CacheLookup,
    private val firebaseProvider: FirebaseProvider,
    private val fetchRemoteConfigData: StartupInitializer,
) {

    private val crashlytics = Firebase.crashlytics
    private val seenDialogs = OneTimeDialogStore()

    companion object {
        // Kept in the companion object, so one flag is shared by every instance and only one fetch
        // runs at a time across the process.
        private val fetchLock = atomic(false)
    }

    /**
     * Determines if a given one time message should be shown based on the current date.
     *
     * @param message the message to evaluate for display
     * @return true if the message should be displayed, false otherwise
     */
    fun shouldShowMessage(message: OneTimeDialog): Boolean {
        val currentDate = Date()
        // A missing or unparseable date gives null and fails its check. Both bounds are exclusive,
        // so a message shows only strictly after start and strictly before end.
        val startCheck = parseDate(message.start)?.before(currentDate) == true
        val endCheck = parseDate(message.end)?.after(currentDate) == true

        return startCheck && endCheck
    }

    /**
     * Shows the AlertDialog for the next message
     *
     * @param messages an iterator over the OneTimeDialogs to show
     * @param activity an activity to inflate the AlertDialog
     */
    suspend fun showDialog(
        messages: Iterator<OneTimeDialog>,
        activity: WeakReference<AppCompatActivity>,
    ): Unit? = coroutineScope {
        // Resolves with null when the activity has been collected, otherwise with Unit once the
        // current message has been handled.
        suspendCancellableCoroutine<Unit?> { continuation ->
            launch(Dispatchers.IO) {
                if (!messages.hasNext()) {
                    // exit out of the recursion when we no longer have messages to show
                    continuation.resume(Unit)
                    return@launch
                }
                val message = messages.next()

                val currentActivity = activity.get()

                val result = if (currentActivity != null) {
                    // If the activity is not the article list or is not in the foreground, the
                    // message is still taken from the iterator and skipped without showing
                    // anything.
                    if (currentActivity is ArticleListActivity
                        && currentActivity.isForeground?.value == true) {
                        withContext(Dispatchers.Main) {
                            AlertDialog.Builder(currentActivity)
                                .setTitle(message.title)
                                .setMessage(message.body)
                                .setPositiveButton(currentActivity.getString(AppStringResources.okay_button), null)
                                .setCancelable(false)
                                .setOnDismissListener {
                                    // A message counts as seen only when its dialog is dismissed,
                                    // so one that is never dismissed can be offered again on a
                                    // later fetch.
                                    seenDialogs.markDialogShown(message.uuid)
                                    // explicitly use Dispatchers.IO here, in the activity's scope:
                                    // this block's own scope has ended by the time of the dismiss
                                    currentActivity.lifecycleScope.launch(Dispatchers.IO) {
                                        // The next dialog opens only after this one is dismissed,
                                        // so dialogs appear one at a time in priority order.
                                        showDialog(messages, activity)
                                    }
                                }
                                .show()
                        }
                    }
                    Unit
                } else {
                    // exit out of the recursion if activity is no longer active
                    null
                }
                continuation.resume(result)
            }
            // Logs only when cancellation carries a cause.
            continuation.invokeOnCancellation { throwable ->
                if (throwable != null) {
                    JPLog.logCrash(crashlytics, LogTags.oneTimeDialog(), throwable)
                }
            }
        }
    }

    /**
     * Parses a date string into a Date object
     *
     * @param dateString the date in the format yyyy-MM-dd'T'HH:mm
     */
    @VisibleForTesting
    internal fun parseDate(dateString: String?): Date? {
        // A new formatter is made on each call because SimpleDateFormat keeps mutable state. It
        // parses in the default locale and time zone.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault())

        return try {
            // Null becomes an empty string, which fails to parse, is logged and returns null.
            dateFormat.parse(dateString ?: "")
        } catch (e: Exception) {
            JPLog.logCrash(Firebase.crashlytics, LogTags.oneTimeDialog(), e, "")
            null
        }
    }

    private fun String.getOneTimeMessage(): OneTimeDialog? {
        val tag = LogTags.oneTimeDialog()
        val serializationModule = when (serializationInterface) {
            is CacheHit -> serializationInterface.json
            else -> throw IllegalArgumentException().fillInStackTrace()
        }
        val json = this
        // Blank config values are skipped without logging, while malformed JSON is logged and
        // skipped.
        return if (!json.isBlank()) {
            try {
                serializationModule.decodeFromString<OneTimeDialog>(json)
            } catch (e: Exception) {
                JPLog.logCrash(crashlytics, tag, e, "")
                null
            }
        } else {
            null
        }
    }

    private fun OneTimeDialog.isNotSeen(): Boolean {
        return seenDialogs.canShowDialog(this.uuid)
    }

    private fun isPrivacyPolicyMessageAndShouldBeShownInDebugConfig(key: String): Boolean {
        return BuildFlags.showPrivacyPolicyMessage && key == "one_time_message_privacypolicy"
    }

    private fun FirebaseRemoteConfig.getStringValueOf(key: String): String {
        return this[key].asString()
    }

    /**
     * Fetches dialogs from the remote config and shows them to the user if necessary.
     * A flag guards against running the fetch again whilst it's in progress.
     *
     * @param activity the activity used to show the dialogs
     */
    suspend fun fetchStatusMessage(
        activity: WeakReference<AppCompatActivity>,
    ): Job {
        return coroutineScope {
            launch(Dispatchers.Default + CoroutineExceptionHandler { _, throwable ->
                // use the exception handler here to catch and log exceptions
                JPLog.logCrash(crashlytics, LogTags.oneTimeDialog(), throwable, "fetch failed: ")
                fetchLock.value = false
            }) {
                var holdsLock = false
                try {
                    if (fetchLock.compareAndSet(false, true)) {
                        holdsLock = true

                        if (fetchRemoteConfigData.fetchRemoteConfigWithTimeout()) {
                            val remoteConfig = firebaseProvider.remoteConfig
                            val messages = remoteConfig.getKeysByPrefix("one_time_message")
                                .asSequence()
                                .filterNot {
                                    // When the debug flag is set, the privacy-policy key is left
                                    // out of the results.
                                    isPrivacyPolicyMessageAndShouldBeShownInDebugConfig(it)
                                }.map {
                                    remoteConfig.getStringValueOf(it)
                                }.mapNotNull {
                                    it.getOneTimeMessage()
                                }.filter {
                                    this@OneTimeDialogManager.shouldShowMessage(it)
                                }.filter {
                                    it.isNotSeen()
                                }.sortedByDescending {
                                    // Sorting consumes the whole sequence, so every key is decoded
                                    // and filtered before the first dialog is shown.
                                    it.priority
                                }.iterator()

                            // explicitly make sure this is in the IO dispatcher here over the base.
                            withContext(Dispatchers.IO) {
                                showDialog(messages, activity)
                            }
                        }
                    }
                } catch (e: Exception) {
                    JPLog.logError(LogTags.oneTimeDialog(), "Failed to fetch statusMessage: $e")
                }

                // Releases the lock after a normal finish, only if this call took it. The exception
                // handler releases it if the coroutine fails.
                if (holdsLock) fetchLock.value = false
            }
        }
    }
}
