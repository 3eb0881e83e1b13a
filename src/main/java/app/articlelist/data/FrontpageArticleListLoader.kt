/*
 * Builds the ordered entries of an article-list screen from a fetched frontpage and publishes the
 * outcome through resultEmitter(). loadArticleList emits a loading state, fetches the frontpage
 * for the normalized id, then walks its zones, appending headers, spacers, articles and banner ads
 * into a ConcurrentHashMap keyed by list position. Each local add helper suspends until its write
 * has finished, so entries go in one at a time and the map's size is the next free key.
 * addZoneBlocks emits success or failure itself. The outer body then emits a further failure if
 * the frontpage is missing, has no articles, or that emit was not accepted.
 */
package app.articlelist.data

import articlelist.ArticleListLayoutType
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.entities.frapi.frontpage.Frontpage
import dk.jp.android.entities.frapi.frontpage.FrontpageMetadata
import dk.jp.android.entities.frapi.frontpage.Zone
import dk.jp.android.entities.frapi.frontpage.ZoneDisplayLayout
import dk.jp.android.entities.frapi.frontpage.ZoneMetadata
import dk.jp.android.entities.frapi.frontpage.article.FRAPIArticle
import dk.jp.android.features.articleList.ArticleListContent
import dk.jp.android.features.articleList.ArticleListView
import dk.jp.android.features.bannerAds.BannerAds
import dk.jp.common.JPLog
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import app.frontpage.model.ArticleListEntry
import app.frontpage.model.ArticleListFrontpage
import app.frontpage.model.BlockHeader
import app.frontpage.model.BlockHeaderExtraSpace
import app.mappers.TopImageMapper
import app.sync.ArticleRepository2
import app.frontpage.sync.SyncResult
import app.frontpage.sync.FetchResult
import app.sync.FetchStatus
import app.util.SectionColors
import app.util.parseColorOrNull
import java.util.concurrent.ConcurrentHashMap

/**
 * Turns the zones returned by ArticleRepository2.getFrontpage into list entries; the list itself
 * reaches observers through resultEmitter(), while the suspend call only returns whether the last
 * emit went through.
 */
class FrontpageArticleListLoader(private val dataRepository: ArticleRepository2) : ArticleDataProvider() {
    
    /**
     * Suspends until the launched work resumes the continuation, returning true when the last
     * result it tried to emit was accepted; the work is a child of this coroutineScope, so
     * cancelling the caller cancels it too.
     */
    override suspend fun loadArticleList(articleListId: String) = coroutineScope {
        return@coroutineScope suspendCancellableCoroutine { cont ->
            launch(Dispatchers.Default) {
                // Appends one entry at key size and always reports true; with every write awaited,
                // keys run 0, 1, 2 in insertion order, e.g. on a map holding keys 0 to 4 the entry
                // lands at key 5.
                suspend fun ConcurrentHashMap<Int, ArticleListEntry>.addArticleListBlock(content: ArticleListContent, layoutType: ArticleListLayoutType) = coroutineScope {
                    suspendCoroutine { cont ->
                        launch(Dispatchers.Default) {
                            this@addArticleListBlock[size] = ArticleListEntry(content, layoutType)
                            cont.resume(true)
                        }
                    }
                }
                
                // Extra space is only added directly after an article
                suspend fun ConcurrentHashMap<Int, ArticleListEntry>.addFrontpageMetadata(metadata: FrontpageMetadata) = coroutineScope {
                    // Returns false only when the map is empty, so the first block never gets a
                    // leading spacer; when the entry at key size - 1 holds an FRAPIArticle it
                    // appends a BlockHeaderExtraSpace, and after any other entry, such as a header
                    // or banner, it appends nothing and still reports true.
                    suspendCoroutine { cont ->
                        launch(Dispatchers.Default) {
                            val blockAdded = when {
                                isEmpty() -> false
                                get(size - 1)?.content is FRAPIArticle -> addArticleListBlock(BlockHeaderExtraSpace(metadata), ArticleListLayoutType.BLOCK_HEADER_EXTRA_SPACE)
                                else -> true
                            }
                            cont.resume(blockAdded)
                        }
                    }
                }
                
                suspend fun ConcurrentHashMap<Int, ArticleListEntry>.addBannerAdsBlock(ads: BannerAds) = coroutineScope {
                    suspendCoroutine { cont ->
                        launch(Dispatchers.Default) {
                            // The ads are stored as a copy: copySecondTrimmed() when something
                            // already precedes them, copyPlain() when they would be the first
                            // entry.
                            this@addBannerAdsBlock[size] = ArticleListEntry(if (isNotEmpty()) ads.copySecondTrimmed() else ads.copyPlain(), ArticleListLayoutType.BANNER_AD)
                            cont.resume(true)
                        }
                    }
                }
                
                // Lays out a latest-news zone as a date-grouped feed, newest epoch first; e.g.
                // dates Today, Today, Yesterday yield header Today, article, article, spacer (if
                // that article is an FRAPIArticle), header Yesterday, article. The continuation
                // resumes with the forEach result, null when the zone has no articles.
                suspend fun ConcurrentHashMap<Int, ArticleListEntry>.addLatestNewsZone(section: Zone, frontpageMetadata: FrontpageMetadata) = coroutineScope {
                    suspendCoroutine { cont ->
                        launch(Dispatchers.Default) {
                            var prevDate: String? = null
                            cont.resume(section.frapiArticles?.sortedByDescending { it.epoch }?.forEach { article ->
                                val date = article.relativeDate
                                // prevDate starts as null, so the first non-null date opens a
                                // header and consecutive articles sharing a date stay under it.
                                if (date != prevDate) {
                                    addFrontpageMetadata(frontpageMetadata)
                                    // Date headers use fixed colours (white content background,
                                    // black section text) instead of the zone's own metadata.
                                    addArticleListBlock(BlockHeader(
                                        titleRes = null, title = date.toString(),
                                        subtitle = null, leadImage = null,
                                        metadata = ZoneMetadata(
                                            sectionBackgroundColor = null, contentBackgroundColor = "ffffff",
                                            contentTextColor = null, sectionTextColor = "000000",
                                            displayLayout = null
                                        ),
                                        ArticleListLayoutType.LATEST_NEWS_BLOCK_HEADER
                                    ), ArticleListLayoutType.LATEST_NEWS_BLOCK_HEADER)
                                }
                                
                                // prevDate is updated after every article, so the comparison is
                                // always against the immediately preceding article.
                                addArticleListBlock(article, ArticleListLayoutType.LATEST_NEWS_FRAPI_ARTICLE)
                                prevDate = date
                            })
                        }
                    }
                }
                
                // Rebuilds the whole list from the frontpage's zones, then emits through
                // dataGetter.resultEmitter(): failure when no entry was produced, otherwise
                // success. It resumes with whether that emit was accepted.
                suspend fun ConcurrentHashMap<Int, ArticleListEntry>.addZoneBlocks(frontpage: Frontpage, dataGetter: FrontpageArticleListLoader, articleListId: String) = coroutineScope {
                    suspendCoroutine { cont ->
                        launch(Dispatchers.Default) {
                            // On the frontpage these zones are left out
                            fun Zone.isExcludedZone() = when (ArticleListView.normalizeSectionId(articleListId)) {
                                    ArticleListView.frontpageId -> listOf("latest_news_zone", "content_marketing_zone")
                                    else        -> emptyList()
                                }.contains(identifier)
                            
                            // Clearing first makes size start at zero, so the size-based keys stay
                            // consecutive even if the map already held entries.
                            clear()
                            // Zones keep their frontpage order; excluded ones are removed from a
                            // mutable copy, leaving frontpage.zones untouched.
                            frontpage.zones.toMutableList().apply { removeIf { it.isExcludedZone() } }.forEach {
                                val layout = it.metadata?.displayLayout
                                when (layout) {
                                    // Latest-news zones get no zone header and no banners, only
                                    // date headers and articles.
                                    ZoneDisplayLayout.LATEST_NEWS -> addLatestNewsZone(it, frontpage.metadata)
                                    else                          -> {
                                        // Created per zone, so the first article of every ordinary
                                        // zone can become its top article; compareAndSet succeeds
                                        // once and later articles in that zone fall to STANDARD.
                                        val isTopArticle = atomic(false)
                                        // When frapiArticles is null the zone adds no spacer,
                                        // header or articles, but its banners are still appended
                                        // below.
                                        it.frapiArticles?.let { fra -> TopImageMapper.map(fra) }?.let { articles ->
                                            addFrontpageMetadata(frontpage.metadata)
                                            addArticleListBlock(BlockHeader(
                                                titleRes = null,
                                                title = it.title,
                                                subtitle = null,
                                                leadImage = null,
                                                metadata = it.metadata,
                                                ArticleListLayoutType.BLOCK_HEADER_FRAPI_ZONE
                                            ), ArticleListLayoutType.BLOCK_HEADER_FRAPI_ZONE)
                                            // Rankings are 1-based: the third article (i = 2) in a
                                            // most-read zone gets mostReadRanking 3.
                                            articles.forEachIndexed { i, article ->
                                                val ranking = i + 1
                                                if (it.metadata?.displayLayout == ZoneDisplayLayout.MOST_READ) {
                                                    article.mostReadRanking = ranking
                                                }
                                                // The zone's contentBackgroundColor overrides the
                                                // article background only when parseColorOrNull
                                                // accepts it; an unparsable value leaves the article
                                                // as mapped.
                                                it.metadata?.contentBackgroundColor?.let { color ->
                                                    parseColorOrNull(color)?.let { c -> article.overrideBackgroundColor = c }
                                                }
                                                
                                                val layoutType = when (layout) {
                                                    ZoneDisplayLayout.MOST_READ         -> ArticleListLayoutType.MOST_READ_FRAPI_ARTICLE
                                                    ZoneDisplayLayout.DAILY_LIVE_CONTENT -> ArticleListLayoutType.DAILY_LIVE_CONTENT_ARTICLE
                                                    else                                -> if (isTopArticle.compareAndSet(false, true)) {
                                                        ArticleListLayoutType.TOP_FRAPI_ARTICLE
                                                    } else {
                                                        ArticleListLayoutType.STANDARD_FRAPI_ARTICLE
                                                    }
                                                }
                                                addArticleListBlock(article, layoutType)
                                            }
                                        }
                                        
                                        // Banners follow the zone's articles, so a next zone's
                                        // spacer check sees a banner rather than an article and
                                        // adds no extra space.
                                        it.banners?.toBannerAds()?.let { ads -> addBannerAdsBlock(ads) }
                                    }
                                }
                            }
                            
                            // tryEmit does not suspend and reports acceptance as a Boolean; the
                            // success result wraps this same map rather than a copy.
                            val emitSucceeded = dataGetter.resultEmitter().tryEmit(
                                    when {
                                        // An empty map means no zone produced any entry, for
                                        // example when every zone was excluded or had neither
                                        // articles nor banners.
                                        isEmpty() -> SyncResult.failure(IllegalArgumentException("articleListContent is empty").fillInStackTrace())
                                        
                                        else -> SyncResult.success(ArticleListFrontpage(
                                                articleListContentMap = this@addZoneBlocks,
                                                sectionId = frontpage.metadata.sectionId,
                                                sectionTheme = SectionColors.resolveColor(frontpage.metadata.color),
                                                title = frontpage.title
                                        ))
                                    }
                                )
                            cont.resume(emitSucceeded)
                        }
                    }
                }
                
                // Filled only by the local helpers above; keys are list positions starting at 0.
                val articleListContent = ConcurrentHashMap<Int, ArticleListEntry>()
                // Observers get a loading state before the repository fetch starts.
                resultEmitter().tryEmit(SyncResult.loading(null))
                val normalizedId = ArticleListView.normalizeSectionId(articleListId)
                // A null from getFrontpage is treated as an IGNORED fetch with no frontpage, which
                // leads into the failure branch below.
                val fetchResult = dataRepository.getFrontpage(normalizedId) ?: FetchResult(FetchStatus.IGNORED)
                // Destructured in order: fetch status, frontpage (nullable), and the error used as
                // the cause below.
                val (fetchStatus, frontpage, error) = fetchResult
                // A missing frontpage counts as having no articles.
                val hasNoArticles = frontpage?.containsNoArticles() ?: true
                
                // Null when there is no frontpage, since addZoneBlocks is then never called;
                // otherwise whether its emit was accepted.
                val renderFrontpageTryEmitSucceeded = frontpage?.let { articleListContent.addZoneBlocks(it, this@FrontpageArticleListLoader, articleListId) }
                
                // Any of the three conditions emits a failure whose message records the fetch
                // status and flags, with the repository error as cause; if containsNoArticles is
                // true but zones still produced entries, this failure follows the success
                // addZoneBlocks already emitted.
                if (frontpage == null || hasNoArticles || (renderFrontpageTryEmitSucceeded != true)) {
                    val message = "failed to get Frontpage: ${normalizedId},\nsyncResult: ${fetchStatus},\nfrontpage is Null: ${frontpage == null},\nfrontpage contains no articles: $hasNoArticles\n" + "renderFrontpageTryEmitSucceeded: $renderFrontpageTryEmitSucceeded"
                    val emitSucceeded = resultEmitter().tryEmit(SyncResult.failure(Exception(message, error).fillInStackTrace()))
                    cont.resume(emitSucceeded)
                } else {
                    // Reached only when renderFrontpageTryEmitSucceeded is true.
                    cont.resume(renderFrontpageTryEmitSucceeded)
                }
            }
            // Logs the cancellation cause to Crashlytics under a fixed tag, and only when a cause
            // is present.
            cont.invokeOnCancellation {
                it?.let { e -> JPLog.logCrash(Firebase.crashlytics, "FRAPIArticleListDataGetter", e.fillInStackTrace()) }
            }
        }
    }
}
