/*
 * Builds the reading-list repository from the application's singletons and calls getFrontpageMap
 * under each ArticleLoader mode. Between calls it changes or stops app.backend, so the result
 * shows which source answered and what status came back. The menu is read once, online, and its
 * frontpage ids drive every frontpage fetch.
 */
package dk.jp.android

import app.bff.BffHostProviderImpl
import app.firebase.auth.FirebaseAuthHelper
import app.frontpage.sync.ReadingListRepository
import app.sync.ArticleLoader
import app.sync.FetchStatus
import app.util.AppServices
import app.util.ConsentProviderHolder
import app.util.RepositoryHolder
import dk.jp.android.features.roomStorage.JPRoomDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The sync modes' rules: which source each reads first, what it takes from the other, and which status it reports. */
@RunWith(RobolectricTestRunner::class)
class SyncRulesTest {
    private val app = TestApp()

    @After
    fun stop() = app.stop()

    /** The backend client as AppModule builds it, from the application's own singletons. */
    private val client by lazy {
        val context = RuntimeEnvironment.getApplication()
        ReadingListRepository(
            BffHostProviderImpl(), AppServices(context).service, FirebaseAuthHelper(),
            ConsentProviderHolder(context).getConsentProvider(), JPRoomDatabase.getInstance(context),
            RepositoryHolder(context).repository
        )
    }

    /**
     * Lazy, so the menu is fetched on first use inside a test, after TestApp's init has started
     * the backend. data!! requires that fetch to succeed.
     */
    private val menu by lazy { runBlocking { client.getMenu(ArticleLoader.ONLINE).data!! } }

    private fun frontpages(loader: ArticleLoader) = runBlocking { client.getFrontpageMap(menu, loader) }

    /**
     * Throws when the id is missing from the map or its frontpage has no zones.
     */
    private fun firstTitle(loader: ArticleLoader, id: String) = frontpages(loader).data!![id]!!.zones.first().title

    @Test
    fun onlineWithFallbackTakesWhatTheBackendLacksFromTheCacheAndKeepsTheOnlineStatus() {
        // This online fetch stores the frontpages that the fallback reads further down.
        assertEquals(FetchStatus.OK, frontpages(ArticleLoader.ONLINE).status)
        // latestnews now comes back from the backend with no zones, so any articles it has in the
        // merged map must come from the cache.
        app.backend.store().put("frontpages/latestnews", """{"title":"Seneste nyt","metadata":{},"zones":[]}""")

        val merged = frontpages(ArticleLoader.ONLINE_WITH_FALLBACK)
        assertEquals(FetchStatus.OK, merged.status)
        assertFalse(merged.data!!["latestnews"]!!.containsNoArticles())

        app.backend.stop()
        val cached = frontpages(ArticleLoader.ONLINE_WITH_FALLBACK)
        assertEquals(FetchStatus.CACHE, cached.status)
        // With the backend stopped the status turns CACHE, yet every frontpage of the menu is
        // still present.
        assertEquals(menu.frontpageIds, cached.data!!.keys)
    }

    @Test
    fun offlineWithFallbackFetchesOnlyWhatTheCacheLacks() {
        assertEquals(FetchStatus.OK, frontpages(ArticleLoader.OFFLINE_WITH_FALLBACK).status)
        val title = firstTitle(ArticleLoader.ONLINE, "frontpage_free")
        val frontpage = app.backend.store().get("frontpages/frontpage_free")
        // Renames the first zone by replacing its quoted title in the stored JSON, so an answer
        // from the backend can be told apart from the cache.
        app.backend.store().put("frontpages/frontpage_free", frontpage.replace("\"$title\"", "\"Ny zone\""))

        // Everything is cached by now, so this mode reads only the cache, giving status CACHE and
        // the old title, while an online fetch sees "Ny zone".
        assertEquals(FetchStatus.CACHE, frontpages(ArticleLoader.OFFLINE_WITH_FALLBACK).status)
        assertEquals(title, firstTitle(ArticleLoader.OFFLINE_WITH_FALLBACK, "frontpage_free"))
        assertEquals("Ny zone", firstTitle(ArticleLoader.ONLINE, "frontpage_free"))
    }
}
