/*
 * Shows the app's settings screen from an XML preference resource and wires click handlers onto
 * preferences found by key, but only when the host is an ArticleListActivity. The screen is filled
 * in onCreatePreferences, which runs before onCreateView, so the later lookups find it.
 * onViewCreated themes the toolbar, builds a feedback email chooser and hands it to
 * bindPreferenceClicks. onResume and the permission result both call
 * updateNotificationPreferences, which shows either the notification switch or an
 * ask-for-permission row, depending on whether the system currently allows notifications.
 */
package dk.jp.android.features.settings

import android.Manifest
import android.R
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.util.applyLocaleContext
import app.util.asArticleListActivity
import app.util.startActivitySafely
import app.util.startIntentIfOnline
import app.util.syncNotificationSubscription
import auth.ConsentInfo
import dk.jp.android.R.string as AppStringResources
import dk.jp.android.BuildFlags
import dk.jp.android.R.color as ColorResources
import dk.jp.android.R.xml as XmlResources
import dagger.hilt.android.AndroidEntryPoint
import dk.jp.android.app.JpApplication
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.features.openSourceLicenses.OpenSourceLicensesDialogFragment
import java.lang.ref.WeakReference
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@AndroidEntryPoint(PreferenceFragmentCompat::class)
class SettingsFragment : Hilt_SettingsFragment() {
    /**
     * Filled in by Hilt when the fragment attaches; onViewCreated reads the log header from it for
     * the body of the feedback email.
     */
    @Inject
    lateinit var deviceInformationInterface: ConsentInfo

    // Re-evaluates the notification preferences once the permission dialog has closed
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        updateNotificationPreferences()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Every key looked up later comes from this resource; a key that is missing gives null,
        // and that preference's setup is skipped through the safe calls.
        addPreferencesFromResource(XmlResources.preferences)
    }

    /**
     * Asks with the application context, so the answer does not depend on the fragment still being
     * attached.
     */
    private fun areNotificationsEnabled() =
        NotificationManagerCompat.from(JpApplication.context).areNotificationsEnabled()

    /**
     * Does nothing when notifications are already on. On Android 13 and up the runtime permission
     * dialog is shown and its result arrives in permissionLauncher; below that the user is sent to
     * the system notification settings, which only happens when the host is an
     * ArticleListActivity.
     */
    private fun requestNotificationPermission() {
        if (!areNotificationsEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                asArticleListActivity()?.openAppNotificationSettings()
            }
        }
    }

    /**
     * An extension on the host activity, so the listeners can pass it as a Context; a listener
     * that returns true marks the click as handled.
     */
    private fun ArticleListActivity.bindPreferenceClicks(feedbackEmailChooserIntent: Intent?) {
        getConsentPreference()?.apply {
            // When the flag is off no listener is set, and onCreateView also hides this row.
            if (BuildFlags.consentEnabled) {
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    consentManagement.showCmpWithContext(WeakReference(this@bindPreferenceClicks))
                    true
                }
            }
        }

        preferenceScreen.findPreference<Preference>("notification_settings")
            ?.apply {
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    openAppNotificationSettings()
                    true
                }
            }

        preferenceScreen.findPreference<Preference>(getString(AppStringResources.sharedpreferences_notification_key))?.apply {
            // The switch has stored its new value by now; the push topic follows it
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                syncNotificationSubscription()
                // Returning false lets the click go on to the fragment's own tree-click handling,
                // unlike the other listeners here, which consume it.
                false
            }
        }

        preferenceScreen.findPreference<Preference>("feedback_email")?.apply {
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // When no app handles the mailto intent the chooser is null, and the click is
                // consumed without any effect.
                if (feedbackEmailChooserIntent != null) {
                    startActivitySafely(feedbackEmailChooserIntent)
                }
                true
            }
        }

        preferenceScreen.findPreference<Preference>("review_app")?.apply {
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Uses the intent declared on the preference itself; a preference without one does
                // nothing when tapped.
                it.intent?.let { intent -> startIntentIfOnline(this@bindPreferenceClicks, intent) }
                true
            }
        }
        preferenceScreen.findPreference<Preference>("open_source_licenses")
            ?.apply {
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    OpenSourceLicensesDialogFragment().showLicenses(this@bindPreferenceClicks)
                    true
                }
            }
    }

    /**
     * Shared by onCreateView, which sets the row's visibility, and bindPreferenceClicks, which
     * sets its listener.
     */
    private fun getConsentPreference() =
        preferenceScreen.findPreference<Preference>("show_consent")

    /**
     * If notifications are on, the switch is enabled and the permission row is disabled and
     * hidden; if they are off, the switch is greyed out and the permission row appears. Each call
     * replaces the row's listener with an equivalent one.
     */
    private fun updateNotificationPreferences() {
        val areNotificationsEnabled = areNotificationsEnabled()
        preferenceScreen
            .findPreference<Preference>(getString(AppStringResources.sharedpreferences_notification_key))
            ?.apply {
                isEnabled = areNotificationsEnabled
            }
        preferenceScreen
            .findPreference<Preference>(getString(AppStringResources.sharedpreferences_notifications_ask_for_permission_key))
            ?.apply {
                isEnabled = !areNotificationsEnabled
                isVisible = !areNotificationsEnabled

                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    requestNotificationPermission()
                    true
                }
            }
    }

    /**
     * Both branches use ACTION_APP_NOTIFICATION_SETTINGS. From Android O the package goes in
     * EXTRA_APP_PACKAGE; below that it goes in the "app_package" and "app_uid" extras.
     */
    private fun ArticleListActivity.openAppNotificationSettings() {
        val intent = Intent()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        } else {
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra("app_package", packageName)
            intent.putExtra("app_uid", applicationInfo.uid)
        }
        startActivitySafely(intent)
    }

    override fun onAttach(context: Context) {
        // super receives the wrapped context, so the generated Hilt base and the fragment both
        // work with it.
        super.onAttach(context.applyLocaleContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return super.onCreateView(inflater, container, savedInstanceState).also {
            getConsentPreference()?.apply {
                // The preferences already exist by now because onCreatePreferences ran during
                // onCreate.
                isVisible = BuildFlags.consentEnabled
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs each time the screen comes back, for example after the system notification
        // settings, where the user may have changed the permission.
        updateNotificationPreferences()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as? ArticleListActivity)?.apply {
            // Inside apply the receiver is the activity, so this coroutine is tied to the
            // activity's lifecycle, not the fragment's.
            lifecycleScope.launch(Dispatchers.Main) {
                applySectionTheme(ContextCompat.getColor(this@apply, ColorResources.colorPrimary))
                updateToolbar(null, true)
            }

            val subject = resources.getString(AppStringResources.feedback_email_subject)

            val emailAddress = resources.getString(AppStringResources.feedback_email_address)
            val addresses = arrayOf(emailAddress)
            val deviceInformation = deviceInformationInterface.getAppLogHeader()

            // ACTION_SENDTO with a bare mailto: URI limits the choice to email apps, and the
            // recipient goes in EXTRA_EMAIL.
            val feedbackEmailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).apply {
                putExtra(Intent.EXTRA_EMAIL, addresses)
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_TEXT, deviceInformation)
            }

            // Only hand on the chooser when some app can handle it
            val chooserIntent = Intent.createChooser(feedbackEmailIntent, null).run {
                // The check is made on the inner intent, because the chooser intent itself always
                // resolves to the system chooser.
                if (feedbackEmailIntent.resolveActivity(packageManager) != null) {
                    this
                } else {
                    null
                }
            }
            bindPreferenceClicks(chooserIntent)
        }
        // Remove divider lines
        view.findViewById<ListView>(R.id.list)?.divider = null
    }
}
