/*
 * Opens settings from the toolbar's menu and taps each entry, checking the dialog or intent it
 * leads to. The second test turns notifications off before the app starts, then checks the switch
 * and the permission request. The very tall screen qualifier makes room for every entry at once,
 * since texts() keeps only shown views. Each test first taps "Accept all" to close the consent
 * dialog of a first start.
 */
package dk.jp.android

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.provider.Settings
import android.webkit.WebView
import dk.jp.android.TestApp.Companion.find
import dk.jp.android.TestApp.Companion.shown
import dk.jp.android.TestApp.Companion.texts
import dk.jp.android.features.settings.SettingsFragment
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The settings screen, opened from the toolbar's menu, and what each entry opens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp")
class SettingsTest {
    private val app = TestApp()

    @After
    fun stop() = app.stop()

    @Test
    fun settingsListsItsEntriesAndEachOpensWhatItSays() {
        // The device has a mail app and the system's chooser, so the feedback entry can offer the chooser
        shadowOf(RuntimeEnvironment.getApplication().packageManager).run {
            // A mail app handling SENDTO for mailto, plus the system chooser registered for
            // ACTION_CHOOSER, so both intents behind the feedback entry resolve.
            val mail = ComponentName("org.example.mail", "org.example.mail.Compose")
            addActivityIfNotPresent(mail)
            addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SENDTO).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto") })
            val chooser = ComponentName("android", "com.android.internal.app.ChooserActivity")
            addActivityIfNotPresent(chooser)
            addIntentFilterForActivity(chooser, IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        val activity = app.start()
        app.tap(activity, "Accept all")
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        app.settle(2)
        assertTrue(activity.currentFragment is SettingsFragment)
        // The shown texts from the first entry up to, but not including, "Forside", since
        // subList's end is exclusive.
        assertEquals(
            listOf("Privatlivsindstillinger", "Notifikationsindstillinger", "Push-notifikationer", "Send feedback", "Bedøm appen", "Open source-licenser", "Version", "1.0 (1)"),
            shown(activity).let { it.subList(it.indexOf("Privatlivsindstillinger"), it.indexOf("Forside")) }
        )

        app.tap(activity, "Privatlivsindstillinger", 1)
        // The consent dialog reopened from settings is the latest dialog, and tapping "Accept all"
        // closes it again before the next entry is tried.
        val consent = ShadowDialog.getLatestDialog()
        assertTrue(consent.isShowing)
        assertTrue(texts(consent.window!!.decorView).containsAll(listOf("Deny all", "Accept all")))
        app.tap(activity, "Accept all", 1)

        app.tap(activity, "Notifikationsindstillinger", 1)
        // The notification settings intent names the app's package, so the system opens this app's
        // own page.
        shadowOf(activity).nextStartedActivity.run {
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, action)
            assertEquals("dk.jp.android", getStringExtra(Settings.EXTRA_APP_PACKAGE))
        }

        app.tap(activity, "Send feedback", 1)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // getParcelableExtra(String) is deprecated from API 33, hence the suppression. The chooser
        // carries the mail intent in EXTRA_INTENT.
        @Suppress("DEPRECATION")
        (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!).run {
            assertEquals("mailto:", dataString)
            assertArrayEquals(arrayOf("app@news.example"), getStringArrayExtra(Intent.EXTRA_EMAIL))
            assertEquals("Feedback på appen", getStringExtra(Intent.EXTRA_SUBJECT))
            // The body carries the version shown in the list and the device's maker and model
            // taken from Build.
            assertTrue(getStringExtra(Intent.EXTRA_TEXT)!!.contains("Version: 1.0 (1)\nDevice: ${Build.MANUFACTURER}, ${Build.MODEL}"))
        }

        app.tap(activity, "Bedøm appen", 1)
        assertEquals("market://details?id=dk.jp.android", shadowOf(activity).nextStartedActivity.dataString)

        app.tap(activity, "Open source-licenser", 1)
        val licences = ShadowDialog.getLatestDialog()
        assertTrue(licences.isShowing)
        // The licences dialog holds a single WebView, and its shadow records the URL that WebView
        // last loaded.
        val page = shadowOf(find<WebView>(licences.window!!.decorView).single()).lastLoadedUrl
        assertEquals("file:///android_asset/open_source_licenses.html", page)
        assertTrue(activity.assets.open(page.removePrefix("file:///android_asset/")).reader().readText().contains("OkHttp"))
    }

    @Test
    fun withNotificationsOffTheSwitchIsDisabledAndTheEntryAsksForThePermission() {
        val notifications = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notifications are turned off before the app starts, so the settings screen is built with
        // them already off.
        shadowOf(notifications).setNotificationsEnabled(false)
        val activity = app.start()
        app.tap(activity, "Accept all")
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        app.settle(2)
        val fragment = activity.currentFragment as SettingsFragment
        assertFalse(fragment.findPreference<androidx.preference.Preference>(activity.getString(R.string.sharedpreferences_notification_key))!!.isEnabled)

        app.tap(activity, "Tillad notifikationer", 1)
        // lastRequestedPermission holds the permissions of the latest request, which here must be
        // only POST_NOTIFICATIONS.
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }
}
