/*
 * Drives the article list activity under Robolectric through sign-in and sign-out, once from the
 * navigation drawer and once from a locked article's paywall. Each test builds a fresh TestApp,
 * acts through its choose, tap, settle and signInInBrowser helpers, and reads the result back from
 * view bindings; stop runs after every test. The paywall test changes the user's access with
 * AccessManagementRepository.grant and then reopens the article. openLockedArticle first backs out
 * of an open article, so each reopening builds the paywall again for the new access.
 */
package dk.jp.android

import access.AccessManagementRepository
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import com.google.android.material.navigation.NavigationView
import databinding.DrawerHeaderBinding
import databinding.PaywallBinding
import dk.jp.android.TestApp.Companion.find
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.jpauthmanager.entities.bff.accessManagement.UserAccess
import dk.jp.jpauthmanager.entities.bff.accessManagement.UserSession
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.URL

/**
 * The 400dp by 4000dp screen lets a whole article lay out at once.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp")
class LoginTest {
    private val app = TestApp()

    @After
    fun stop() = app.stop()

    /**
     * Returns the header's user name paired with the title of the menu item starting with "Log ",
     * whose text changes with the sign-in state; first throws if no such item exists, which fails
     * the test.
     */
    private fun drawer(activity: ArticleListActivity): Pair<String, String> {
        val navigation = find<NavigationView>(activity.window.decorView).first()
        val loginEntry = (0 until navigation.menu.size()).map { navigation.menu.getItem(it).title.toString() }.first { it.startsWith("Log ") }
        return DrawerHeaderBinding.bind(navigation.getHeaderView(0)).userName.text.toString() to loginEntry
    }

    @Test
    fun loginFromTheDrawerThenLogout() {
        val activity = app.startWithBrowser()
        // Signed out, the header name is empty and the entry reads "Log ind".
        assertEquals("" to "Log ind", drawer(activity))
        app.choose(activity, "Log ind")
        app.signInInBrowser(activity)
        assertEquals("Karen Jensen" to "Log ud", drawer(activity))

        app.choose(activity, "Log ud")
        assertEquals("" to "Log ind", drawer(activity))
        // The drawer alone is not enough: the auth manager's observed access data must also report
        // signed out, so the logout reached the shared auth state.
        assertFalse(activity.viewModel.authManager.observeAccessData().value.isLoggedIn)
    }

    private fun openLockedArticle(activity: ArticleListActivity) {
        // With an article already open, back returns to the list first, so the tap opens the
        // article anew under the current access.
        if (activity.isArticleViewShown()) {
            activity.onBackPressedDispatcher.onBackPressed()
            app.settle(1)
        }
        app.tap(activity, "Regionen åbner to nye akutklinikker")
    }

    /** The paywall's message and button, or null when the article shows whole. */
    private fun paywall(activity: ArticleListActivity): Pair<String, String?>? {
        // The paywall is the current fragment's first child fragment, and there is none when the
        // article shows whole. The button counts only while shown, so a state without a button
        // yields null as the second element.
        val fragment = activity.currentFragment!!.childFragmentManager.fragments.firstOrNull() ?: return null
        val binding = PaywallBinding.bind(fragment.requireView())
        return binding.message.text.toString() to binding.button.takeIf { it.isShown }?.text?.toString()
    }

    @Test
    fun aLockedArticlesPaywallFollowsTheUsersAccess() {
        val activity = app.startWithBrowser()
        openLockedArticle(activity)
        assertEquals(activity.getString(R.string.paywall_not_loggedin) to "Log ind", paywall(activity))

        // Its button logs in; signed in without a subscription, only the message stays
        PaywallBinding.bind(activity.currentFragment!!.childFragmentManager.fragments.first().requireView()).button.performClick()
        // settle lets the login request reach the browser before the sign-in is driven.
        app.settle(1)
        app.signInInBrowser(activity)
        assertEquals(activity.getString(R.string.paywall_no_access) to null, paywall(activity))

        // Light access does not open a full-access article; a subscription does
        AccessManagementRepository.grant(UserAccess(hasJPLokalAccess = true))
        openLockedArticle(activity)
        assertEquals(activity.getString(R.string.paywall_no_access) to null, paywall(activity))
        AccessManagementRepository.grant(UserAccess(hasAccess = true))
        openLockedArticle(activity)
        assertNull(paywall(activity))

        // Too many devices: the paywall again, with the devices page
        AccessManagementRepository.grant(UserAccess(hasAccess = true, userSession = UserSession(deviceLimitReached = true)))
        openLockedArticle(activity)
        assertEquals(activity.getString(R.string.paywall_devicelimit_reached) to activity.getString(R.string.paywall_device_limit_admin), paywall(activity))
        PaywallBinding.bind(activity.currentFragment!!.childFragmentManager.fragments.first().requireView()).button.performClick()
        // The button's click starts an activity whose data is the account's devices page;
        // Robolectric records the started intent instead of launching it.
        assertEquals("https://account.example/devices", shadowOf(activity).nextStartedActivity.dataString)
    }
}
