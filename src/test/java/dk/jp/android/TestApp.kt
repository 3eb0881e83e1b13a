package dk.jp.android

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import dk.jp.android.features.articleList.ArticleListActivity
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import dk.jp.common.NetworkConnectivityMonitor
import dk.jp.android.features.roomStorage.JPRoomDatabase
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowDialog
import stubs.backend.BackendStub
import java.time.Duration
import androidx.core.view.GravityCompat
import com.google.android.material.navigation.NavigationView
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import org.junit.Assert.assertEquals
import java.net.HttpURLConnection
import java.net.URL
import cmp.PendingValue
import access.AccessManagementRepository
import dk.jp.jpauthmanager.entities.bff.accessManagement.UserAccess
import com.usercentrics.sdk.Usercentrics
import app.util.AdsRepository
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.snowplowanalytics.snowplow.event.Event

/** Runs the app on the backend stand-in, as a user would: start, wait, read the screen, pull to refresh. */
class TestApp {
    val backend: BackendStub = BackendStub.fromDefaultContent()

    init {
        // Each test has a new application; the database singleton of an earlier one must go with it
        JPRoomDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // and so must the audio analytics' DataStore, whose writer may wait on a main-thread task that ended with that test
        Class.forName("app.analytics2.AnalyticsStoreKt").getDeclaredField("datastore\$delegate").apply { isAccessible = true }.get(null)
            .let { delegate -> delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null) }
        // Access is granted by a test's own call only
        AccessManagementRepository.grant(UserAccess())
        // and so must the consent platform's instance, with the answer it had for an earlier one
        Usercentrics::class.java.run {
            getDeclaredField("sdk").apply { isAccessible = true }.set(null, null)
            (getDeclaredField("loadResult").apply { isAccessible = true }.get(null) as PendingValue).clearValue()
        }
        // Remote config starts with no values, none active, whatever an earlier test set
        FirebaseRemoteConfig.setTestValues(emptyMap())
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
        System.setProperty("bff.host", "localhost")
        System.setProperty("bff.port", backend.startTls(0).toString())
        System.setProperty("audio.host", "localhost:" + System.getProperty("bff.port"))
        System.setProperty("auth.server", "https://localhost:" + System.getProperty("bff.port") + "/auth/realms/app")
    }

    fun start(): ArticleListActivity = launch().get()

    /** Starts the app as start() does, keeping the controller that drives the activity's lifecycle. */
    fun launch(): ActivityController<ArticleListActivity> {
        setNetwork(available = true)
        return Robolectric.buildActivity(ArticleListActivity::class.java).setup().also { settle() }
    }

    /** Lets the app's background work and the main thread's frames run until the screen is still. */
    fun settle(seconds: Int = 6) {
        repeat(seconds * 5) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /**
     * The device gains or loses its network, as Android tells the app's callback (registered once
     * per process, so a later test's application finds it registered already).
     */
    fun setNetwork(available: Boolean) {
        val network = ShadowNetwork.newInstance(1)
        NetworkConnectivityMonitor.callback.run { if (available) onAvailable(network) else onLost(network) }
    }

    fun pullToRefresh(activity: ArticleListActivity) {
        val swipe = find<SwipeRefreshLayout>(activity.window.decorView).first()
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        settle()
    }

    /** The device has a browser, as AppAuth looks for one, then the app starts. */
    fun startWithBrowser(): ArticleListActivity {
        val component = ComponentName("org.example.browser", "org.example.browser.Main")
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().packageManager).apply {
            installPackage(PackageInfo().apply { packageName = component.packageName; signatures = arrayOf(Signature("0102")) })
            addActivityIfNotPresent(component)
            addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_BROWSABLE); addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http"); addDataScheme("https")
            })
        }
        return start()
    }

    /** The browser's part: the stand-in's sign-in page answers the request, and its redirect comes back. */
    fun signInInBrowser(activity: ArticleListActivity) {
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        val request = AuthorizationRequest.jsonDeserialize(started.getStringExtra("authRequest")!!) as AuthorizationRequest
        assertEquals(System.getProperty("auth.server") + "/protocol/openid-connect/auth", request.configuration.authorizationEndpoint.toString())
        val page = URL(request.toUri().toString()).openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        val response = AuthorizationResponse.Builder(request).fromUri(Uri.parse(page.getHeaderField("Location"))).build()
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, response.toIntent())
        settle()
    }

    /** The app starts and the user signs in through the browser; the access service then grants this access. */
    fun signedIn(access: UserAccess): ArticleListActivity {
        val activity = startWithBrowser()
        activity.onLoginRequested()
        settle(1)
        signInInBrowser(activity)
        AccessManagementRepository.grant(access)
        kotlinx.coroutines.runBlocking(kotlinx.coroutines.Dispatchers.IO) { activity.viewModel.authManager.refreshAccessRights() }
        settle(1)
        return activity
    }

    /** Chooses the drawer's entry with this title. */
    fun choose(activity: ArticleListActivity, title: String) {
        activity.binding!!.root.openDrawer(GravityCompat.START)
        val menu = find<NavigationView>(activity.window.decorView).first().menu
        menu.performIdentifierAction((0 until menu.size()).map(menu::getItem).first { it.title == title }.itemId, 0)
        settle()
    }

    /** Taps the view that shows text (a teaser's title follows its kicker), in a shown sheet or else the screen. */
    fun tap(activity: ArticleListActivity, text: String, seconds: Int = 6) {
        val sheet = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        var view: View = listOfNotNull(sheet, activity.window.decorView).flatMap { find<TextView>(it) }.first { it.isShown && it.text.toString().let { t -> t == text || t.endsWith(" $text") } }
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        settle(seconds)
    }

    fun stop() = backend.stop()

    companion object {
        /** The texts the activity's window shows. */
        fun shown(activity: ArticleListActivity) = texts(activity.window.decorView)

        fun texts(view: View): List<String> = find<TextView>(view).filter { it.isShown }.mapNotNull { it.text?.toString()?.takeIf(String::isNotBlank) }

        fun views(view: View): List<View> =
            listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

        /** The events the app's tracking facade has handed to the Snowplow stand-in, each with whether the user was anonymised. */
        fun tracked(activity: ArticleListActivity): List<Pair<Event, Boolean>> {
            val repository = activity.analyticsFacade.javaClass.getDeclaredField("repository").apply { isAccessible = true }
                .get(activity.analyticsFacade) as AdsRepository
            return repository.trackerController().tracked.toList()
        }

        inline fun <reified T : View> find(view: View): List<T> = views(view).filterIsInstance<T>()
    }
}
