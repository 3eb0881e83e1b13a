package dk.jp.android

import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import dk.jp.android.features.articleList.ArticleListActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import stubs.backend.BackendStub
import java.time.Duration

/** Runs the app on the backend stand-in, as a user would: start, wait, read the screen, pull to refresh. */
class TestApp {
    val backend: BackendStub = BackendStub.fromDefaultContent()

    init {
        System.setProperty("bff.host", "localhost")
        System.setProperty("bff.port", backend.startTls(0).toString())
        setNetwork(available = true)
    }

    fun start(): ArticleListActivity = Robolectric.buildActivity(ArticleListActivity::class.java).setup().get().also { settle() }

    /** Lets the app's background work and the main thread's frames run until the screen is still. */
    fun settle(seconds: Int = 6) {
        repeat(seconds * 5) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** The device gains or loses its network, as Android tells the app's callback. */
    fun setNetwork(available: Boolean) {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = ShadowNetwork.newInstance(1)
        shadowOf(connectivity).networkCallbacks.forEach { if (available) it.onAvailable(network) else it.onLost(network) }
    }

    fun pullToRefresh(activity: ArticleListActivity) {
        val swipe = find<SwipeRefreshLayout>(activity.window.decorView).first()
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        settle()
    }

    fun stop() = backend.stop()

    companion object {
        fun texts(view: View): List<String> = find<TextView>(view).filter { it.isShown }.mapNotNull { it.text?.toString()?.takeIf(String::isNotBlank) }

        fun views(view: View): List<View> =
            listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

        inline fun <reified T : View> find(view: View): List<T> = views(view).filterIsInstance<T>()
    }
}
