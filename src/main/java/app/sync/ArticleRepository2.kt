package app.sync

import app.frontpage.sync.FetchResult
import app.menu.MenuChangedListener
import dk.jp.android.entities.capi.article.Article
import dk.jp.android.entities.capi.menu.Menu
import dk.jp.android.entities.capi.servicePage.ServicePage
import dk.jp.android.entities.capi.template.ArticleListTemplate
import dk.jp.android.entities.frapi.frontpage.Frontpage
import dk.jp.android.entities.jobAds.JobAd
import dk.jp.android.entities.frapi.frontpage.article.FRAPIArticle
import kotlinx.coroutines.flow.StateFlow
import java.lang.ref.WeakReference

/**
 * The content the screens read: menu, sync, front pages, list templates and articles. The DI module
 * provides FrontpageRepository (BFF front pages) or, in the Firestore flavour, FirestoreRepository.
 */
interface ArticleRepository2 {
    val syncMethodState: StateFlow<ArticleLoader?>
    val menu: Menu?
    val syncStateFlow: StateFlow<Any?>

    /** The article template (its banner setup) once loaded, else null. */
    fun templateFlow(): StateFlow<Any?>

    fun setMenuChangedListener(menuChangedListenerReference: WeakReference<MenuChangedListener?>)

    /** Syncs menu and content with the given loader; templateId names the section shown. */
    suspend fun syncData(loader: ArticleLoader, templateId: String?): FetchStatus

    suspend fun fetchJobAds(): Set<String>

    /** The job ads the lists show among their rows. */
    suspend fun loadJobAds(): Set<JobAd>
    suspend fun loadArticle(id: String, loader: ArticleLoader): Article?
    suspend fun loadArticles(ids: Set<Int>, loader: ArticleLoader): List<FRAPIArticle>
    suspend fun getServicePage(serviceId: String): ServicePage?
    suspend fun getFrontpage(frontpageId: String): FetchResult<Frontpage>?
    suspend fun fetchArticleListTemplate(sectionId: String): ArticleListTemplate?
}
