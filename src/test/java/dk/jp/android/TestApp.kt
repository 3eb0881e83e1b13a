package dk.jp.android

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import dk.jp.android.features.articleList.ArticleListActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import dk.jp.common.NetworkConnectivityMonitor
import dk.jp.android.features.roomStorage.JPRoomDatabase
import org.robolectric.shadows.ShadowNetwork
import stubs.backend.BackendStub
import java.time.Duration
import cmp.PendingValue
import access.AccessManagementRepository
import dk.jp.jpauthmanager.entities.bff.accessManagement.UserAccess
import com.usercentrics.sdk.Usercentrics

/** Runs the app on the backend stand-in, as a user would: start, wait, read the screen, pull to refresh. */
class TestApp {
    val backend: BackendStub = BackendStub.fromDefaultContent()

    init {
        // Each test has a new application; the database singleton of an earlier one must go with it
        JPRoomDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Access is granted by a test's own call only
        AccessManagementRepository.grant(UserAccess())
        // and so must the consent platform's instance, with the answer it had for an earlier one
        Usercentrics::class.java.run {
            getDeclaredField("sdk").apply { isAccessible = true }.set(null, null)
            (getDeclaredField("loadResult").apply { isAccessible = true }.get(null) as PendingValue).clearValue()
        }
        System.setProperty("bff.host", "localhost")
        System.setProperty("bff.port", backend.startTls(0).toString())
        System.setProperty("auth.server", "https://localhost:" + System.getProperty("bff.port") + "/auth/realms/app")
    }

    fun start(): ArticleListActivity {
        setNetwork(available = true)
        return Robolectric.buildActivity(ArticleListActivity::class.java).setup().get().also { settle() }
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

    fun stop() = backend.stop()

    companion object {
        /** The texts the activity's window shows. */
        fun shown(activity: ArticleListActivity) = texts(activity.window.decorView)

        fun texts(view: View): List<String> = find<TextView>(view).filter { it.isShown }.mapNotNull { it.text?.toString()?.takeIf(String::isNotBlank) }

        fun views(view: View): List<View> =
            listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

        inline fun <reified T : View> find(view: View): List<T> = views(view).filterIsInstance<T>()
    }
}
