/*
 * Loads an article-list template from the repository and turns it into an ordered map of display
 * entries, reporting loading, failure or success through resultEmitter(). Latest-news ids take a
 * date-grouped path of articles. Every other id takes a block path of section headers, articles
 * and banner ads, with job ads appended at the end. Both paths share one ConcurrentHashMap created
 * per load, whose keys are insertion positions 0..n-1. Each helper appends at key map.size, so
 * inserts must happen one after another. Every helper launches on Dispatchers.Default and suspends
 * until its continuation is resumed, so the awaited steps run strictly in sequence.
 */
package app.articlelist.data

import app.frontpage.sync.SyncResult
import app.sync.ArticleLoader
import app.sync.ArticleRepository2
import app.util.SectionColors
import app.util.extractAnyIdOrFallback
import app.util.extractArticleId
import app.util.toFrapiArticle
import articlelist.ArticleListLayoutType
import articlelist.ArticleListLayoutType.BLOCK_HEADER
import articlelist.ArticleListLayoutType.BLOCK_HEADER_EXTRA_SPACE
import articlelist.ArticleListLayoutType.BLOCK_HEADER_SECTION
import articlelist.ArticleListLayoutType.JOB_AD
import articlelist.ArticleListLayoutType.LATEST_NEWS_BLOCK_HEADER
import articlelist.ArticleListLayoutType.LATEST_NEWS_FRAPI_ARTICLE
import articlelist.ArticleListLayoutType.STANDARD_FRAPI_ARTICLE
import articlelist.ArticleListLayoutType.TOP_FRAPI_ARTICLE
import articlelist.isFrapiArticle
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.app.JpApplication
import dk.jp.android.entities.capi.article.Article
import dk.jp.android.entities.frapi.frontpage.article.FRAPIArticle
import dk.jp.android.entities.capi.template.ArticleListTemplate
import dk.jp.android.entities.capi.template.Banner
import dk.jp.android.entities.capi.template.BlockItem
import dk.jp.android.entities.capi.template.BlockType
import dk.jp.android.entities.frapi.frontpage.FrontpageMetadata
import dk.jp.android.entities.frapi.frontpage.ZoneMetadata
import dk.jp.android.entities.jobAds.JobAd
import dk.jp.android.features.articleList.ArticleListContent
import dk.jp.android.features.articleList.ArticleListView
import dk.jp.android.features.bannerAds.BannerAd
import dk.jp.android.features.bannerAds.BannerAds
import dk.jp.common.JPLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import app.mappers.TopImageMapper
import dk.jp.android.R
import app.frontpage.model.ArticleListEntry
import app.frontpage.model.ArticleListFrontpage
import app.frontpage.model.BlockHeader
import app.frontpage.model.BlockHeaderExtraSpace

/**
 * Builds the ordered entry list for a template and reports it through resultEmitter(). The Boolean
 * returned to callers is whatever its tryEmit yields.
 */
class ArticleListDataGetter(private val dataRepository: ArticleRepository2): ArticleDataProvider() {

    /**
     * Normalizes the id, fetches the template and hands off to one of the two builders; the
     * builder's own emit result becomes this call's result.
     */
    override suspend fun loadArticleList(templateId: String): Boolean = coroutineScope {
        // The launched child does the work, while this suspension waits until one of the resume
        // calls below runs; each exit path must resume exactly once.
        suspendCancellableCoroutine { continuation ->
            launch(Dispatchers.Default) {
                // Keys are the entry's display position, so the map must stay contiguous from 0
                // for the size-based inserts and the size-1 lookup in insertFrontpageMetadata.
                val articleListContentMap = ConcurrentHashMap<Int, ArticleListEntry>()

                // Loading is emitted before any fetch, so observers see it ahead of the final
                // failure or success.
                resultEmitter().tryEmit(SyncResult.loading(null))

                // The normalized id drives the fetch and the branch choice, while the caller's raw
                // templateId is what the builders put into their failure messages.
                val resolvedTemplateId = ArticleListView.normalizeSectionId(templateId)

                // A thrown exception and a null template both end in a failure emission; the
                // exception case keeps the original as the cause.
                val template = try {
                    dataRepository.fetchArticleListTemplate(resolvedTemplateId)
                } catch (e: Exception) {
                    val message = "failed to get Template: $resolvedTemplateId"
                    continuation.resume(
                        resultEmitter().tryEmit(
                            SyncResult.failure(Exception(message,e).fillInStackTrace())
                        )
                    )
                    // Leaving the coroutine here prevents a second resume further down, which
                    // would throw IllegalStateException.
                    return@launch
                } ?: run {
                    val message = "failed to get Template: $resolvedTemplateId, returned null"
                    continuation.resume(
                        resultEmitter().tryEmit(
                            SyncResult.failure(Exception(message).fillInStackTrace())
                        )
                    )
                    return@launch
                }

                // Job ads are loaded only for the block path; the latest-news list never shows
                // them.
                if (ArticleListView.isLatestNewsId(resolvedTemplateId)) {
                    continuation.resume(
                        loadTemplateArticles(
                            template = template,
                            articleListContentMap = articleListContentMap,
                            templateId = templateId,
                        )
                    )
                } else {
                    // if not "article list", loadArticleList blocks
                    val jobAds: Set<JobAd> = dataRepository.loadJobAds()

                    continuation.resume(
                        loadArticleListBlocks(
                            template = template,
                            articleListContentMap = articleListContentMap,
                            templateId = templateId,
                            jobAds = jobAds,
                        )
                    )
                }
            }
            // Registered on the outer continuation, so cancelling the waiting caller hands the
            // cause to the Crashlytics logger below.
            continuation.invokeOnCancellation(CrashlyticsErrorLogger)
        }
    }

    /**
     * Layouts whose first article is shown as top article.
     */
    private fun loadTopArticleArray(): Array<String> = JpApplication.context.resources.getStringArray(R.array.topArticleArray)

    /**
     * Builds the latest-news list: each element becomes an offline-loaded article, and a date
     * header is inserted whenever an article's relativeDate differs from the previous inserted
     * one. With dates A, A, B the keys become: 0 header A, 1 article, 2 article, 3 extra space, 4
     * header B, 5 article. The spacer at 3 appears because the entry before header B is an
     * article. It then validates the map and emits failure or success.
     */
    private suspend fun loadTemplateArticles(template: ArticleListTemplate, articleListContentMap: ConcurrentHashMap<Int, ArticleListEntry>, templateId: String): Boolean = coroutineScope {
        suspendCoroutine<Boolean> { continuation ->
            launch(Dispatchers.Default) {
                // Fails when latestnews is null or when the mapper yields null, since the elvis
                // applies to the whole let chain.
                val elements = template.latestnews?.let { it ->
                    TopImageMapper.toElementsItems(it)
                }
                    ?: run {
                        continuation.resume(
                            resultEmitter().tryEmit(
                                SyncResult.failure(IllegalArgumentException("latestnews is null or empty").fillInStackTrace())
                            )
                        )
                        return@launch
                    }

                // Ensures keys start at 0 even if the map was used before.
                articleListContentMap.clear()

                // set latest date to null, we want to add the first date if found
                var latestArticleDate: String? = null
                // An element is skipped when it has no url, no extractable article id, no offline
                // article or no FRAPI conversion. latestArticleDate changes only after an insert,
                // so skipped elements never affect grouping. If the first article's relativeDate
                // is null it equals the initial null, so no header is inserted before it.
                elements.forEach { element ->
                    // find article id
                    val articleId = element.url?.let { url ->
                        extractArticleId(url)
                    }
                        ?: return@forEach // ignore if not an article

                    // load article
                    val article = dataRepository.loadArticle(
                        id = articleId,
                        loader = ArticleLoader.OFFLINE,
                    )
                        ?: return@forEach
                    // A null conversion drops the element just as a missing article does.
                    val frapiArticle = toFrapiArticle(article)
                        ?: return@forEach

                    // check if articles date matches
                    if (frapiArticle.relativeDate != latestArticleDate) {
                        // metadata for Topbar, fixed colors
                        val zoneMetadata = ZoneMetadata(
                            null,
                            "ffffff", // color of top bar
                            null,
                            "000000", // color of top bar fonts
                            null,
                        )

                        // add metadata for Topbar
                        insertFrontpageMetadata(
                            frontpageMetadata = FrontpageMetadata(
                                color =  template.metadata?.color,
                                sectionId =  template.metadata?.sectionId,
                                fixedHeaderColor = zoneMetadata.headerColor,
                            ),
                            articleListContentMap = articleListContentMap,
                        )

                        // insert article list header with date
                        val blockHeader = BlockHeader(
                            null,
                            frapiArticle.relativeDate.toString(),
                            null,
                            null,
                            zoneMetadata,
                            LATEST_NEWS_BLOCK_HEADER,
                        )
                        // The header goes right after any spacer added by insertFrontpageMetadata,
                        // and before the article that triggered it.
                        insertArticleContent(
                            content = blockHeader,
                            articleListContentMap = articleListContentMap,
                            articleListLayoutType = LATEST_NEWS_BLOCK_HEADER,
                        )
                    } // date

                    // insert article
                    insertArticleContent(
                        content = frapiArticle,
                        articleListContentMap = articleListContentMap,
                        articleListLayoutType = LATEST_NEWS_FRAPI_ARTICLE,
                    )

                    // save latest date
                    latestArticleDate = frapiArticle.relativeDate
                } // elements


                // exception if articleListContentMap is empty
                val articleListContentMapIsEmpty = articleListContentMap.isEmpty()

                // exception if no articles in articleListContentMap
                val noArticlesInArticleListContentMap = articleListContentMap
                    .filterValues { articleListEntry ->
                        articleListEntry.layoutType.isFrapiArticle()
                    }
                    .isEmpty()

                // sync
                continuation.resume(
                    resultEmitter().tryEmit(
                        if (articleListContentMapIsEmpty || noArticlesInArticleListContentMap) {
                            // A map holding entries but no FRAPI-article layout also fails. The
                            // message carries both flags so the cause can be told apart.
                            SyncResult.failure(
                                IllegalArgumentException(
                                    """templateId = $templateId,
                                        |articleListContentMapIsEmpty = $articleListContentMapIsEmpty,
                                        |noArticlesInArticleListContentMap = $noArticlesInArticleListContentMap
                                        """.trimMargin()
                                ).fillInStackTrace()
                            )
                        } else {
                            // The success result wraps the same map instance that was filled
                            // above, together with the template's section id and its resolved
                            // color theme.
                            val metadata = template.metadata
                            SyncResult.success(
                                ArticleListFrontpage(
                                    articleListContentMap = articleListContentMap,
                                    sectionId = metadata?.sectionId,
                                    sectionTheme = SectionColors.resolveColor(
                                        metadata?.color
                                    ),
                                    title = null,
                                )
                            )
                        }
                    )
                )
            }
        }
    }

    /**
     * Builds the block list by walking template blocks in order. ARTICLE_LIST blocks add an
     * optional header and their articles, and BANNER blocks add one banner ad. Other block types
     * are logged and add nothing. Job ads are appended afterwards, then the map is validated like
     * the latest-news list.
     */
    private suspend fun loadArticleListBlocks(
        template: ArticleListTemplate,
        articleListContentMap: ConcurrentHashMap<Int, ArticleListEntry>,
        templateId: String,
        jobAds: Set<JobAd>,
    ): Boolean = coroutineScope {
        suspendCoroutine<Boolean> { continuation ->
            launch(Dispatchers.Default) {
                // Resets positions to 0 before the first block is appended.
                articleListContentMap.clear()

                // add all from template
                template.blocks?.filterNotNull()?.forEach { block ->

                    when (block.blockType) {
                        // The header is added only for non-blank headerText, so an unnamed block
                        // starts directly with its articles.
                        BlockType.ARTICLE_LIST -> {
                            // BlockHeader
                            if (!block.headerText.isNullOrBlank()) {
                                loadBlockHeader(
                                    item = block,
                                    articleListContentMap = articleListContentMap,
                                )
                            }
                            // BlockItem
                            loadBlockItem(
                                item = block,
                                articleListContentMap = articleListContentMap,
                            )
                        }
                        // Only the first banner of a block is used; a block with no banners is
                        // skipped and the loop moves to the next block.
                        BlockType.BANNER -> {
                            // BannerAd
                            val banner = block.banners?.firstOrNull()
                                ?: return@forEach
                            // The banner is awaited before the next block, so its position
                            // reflects every entry added so far.
                            loadBannerAd(
                                banner = banner,
                                articleListContentMap = articleListContentMap,
                            )
                        }
                        // No entry is added; the block is only logged.
                        BlockType.TRACKING_INFO -> {
                            JPLog.logWarning(
                                "CAPIArticleListDataGetter",
                                """TrackingInfo blockType encountered, this blockType is not yet supported and will be ignored
                                    |type name: ${block.type}
                                    |headerText: ${block.headerText}
                                    |layout: ${block.layout}""".trimMargin()
                            )
                        }
                        // Logged and skipped, so recommendation lists never reach the map.
                        BlockType.RECOMMENDATION_LIST -> {
                            JPLog.logWarning(
                                "CAPIArticleListDataGetter",
                                """found RECOMMENDATION_LIST but feature is currently disabled
                                    |type name: ${block.type}
                                    |headerText: ${block.headerText}
                                    |layout: ${block.layout}""".trimMargin()
                            )
                        }
                        // The block itself is skipped, because job ads come from
                        // dataRepository.loadJobAds() and are appended after all blocks.
                        BlockType.JOB_AD_LIST -> {
                            JPLog.logWarning(
                                "CAPIArticleListDataGetter",
                                """found JOB_AD_LIST with but we handle this manually.
                                    |type name: ${block.type}
                                    |headerText: ${block.headerText}
                                    |layout: ${block.layout}""".trimMargin()
                            )
                        }
                        else -> {
                            // Unknown types are logged through JPLog and also recorded as a
                            // Crashlytics log message, then skipped.
                            val message = """Unsupported blockType encountered.
                                |type name: ${block.type} - mapping to ${block.blockType.name}
                                |headerText: ${block.headerText}
                                |layout: ${block.layout}""".trimMargin()
                            JPLog.logWarning(
                                "CAPIArticleListDataGetter",
                                message
                            )
                            // Crashlytics log messages are attached to later crash reports as
                            // breadcrumbs; this line does not report a crash itself.
                            Firebase.crashlytics.log(message)
                        }
                    }
                }

                // Job Ads
                if (jobAds.isNotEmpty()) {
                    // add header
                    val jobAdHeaderItem = BlockHeader(
                        R.string.job_ads_header,
                        null,
                    )
                    // The job-ad header is built from a string resource id rather than text, and
                    // precedes the ads in the set's iteration order.
                    insertArticleContent(
                        content = jobAdHeaderItem,
                        articleListContentMap = articleListContentMap,
                        articleListLayoutType = BLOCK_HEADER,
                    )
                    // add ads after header
                    jobAds.toList().forEach { jobAdItem ->
                        insertArticleContent(
                            content = jobAdItem,
                            articleListContentMap = articleListContentMap,
                            articleListLayoutType = JOB_AD,
                        )
                    }
                }

                // exception if articleListContentMap is empty
                val articleListContentMapIsEmpty = articleListContentMap.isEmpty()

                // exception if no articles in articleListContentMap
                val noArticlesInArticleListContentMap = articleListContentMap
                    .filterValues { articleListEntry ->
                        articleListEntry.layoutType.isFrapiArticle()
                    }
                    .isEmpty()

                // sync
                continuation.resume(
                    resultEmitter().tryEmit(
                        if (articleListContentMapIsEmpty || noArticlesInArticleListContentMap) {
                            // Example: a template with one header block and one banner but no
                            // loadable articles gives a non-empty map whose noArticles flag is
                            // true, so this failure is emitted.
                            SyncResult.failure(
                                IllegalArgumentException(
                                    """templateId = $templateId,
                                        |articleListContentMapIsEmpty = $articleListContentMapIsEmpty,
                                        |noArticlesInArticleListContentMap = $noArticlesInArticleListContentMap
                                        """.trimMargin()
                                ).fillInStackTrace()
                            )
                        } else {
                            // The map is returned as the live instance, not a copy made here.
                            val metadata = template.metadata
                            SyncResult.success(
                                ArticleListFrontpage(
                                    articleListContentMap = articleListContentMap,
                                    sectionId = metadata?.sectionId,
                                    sectionTheme = SectionColors.resolveColor(
                                        metadata?.color
                                    ),
                                    title = null,
                                )
                            )
                        }
                    )
                )
            }
        }
    }

    /**
     * Appends one article entry per element whose url yields an id and whose offline article
     * converts. Index is the element's position in item.elements, not the count of inserted
     * entries. If element 0 is skipped, no article in the block can become TOP_FRAPI_ARTICLE.
     */
    private suspend fun loadBlockItem(
        item: BlockItem,
        articleListContentMap: ConcurrentHashMap<Int, ArticleListEntry>,
    ): Unit = coroutineScope {
        suspendCoroutine<Unit> { continuation ->
            launch(Dispatchers.Default) {
                // elements
                val elements = item.elements ?: run {
                    // A block without elements adds nothing; any header already added for it stays
                    // alone in the map.
                    continuation.resume(Unit)
                    return@launch
                }

                elements.forEachIndexed { index, element ->
                    val articleId = element.url
                        ?.let { extractAnyIdOrFallback(it, true) }
                        ?: return@forEachIndexed

                    // load article
                    val article = dataRepository.loadArticle(
                        id = articleId,
                        loader = ArticleLoader.OFFLINE,
                    )
                        ?: return@forEachIndexed
                    // Same skip rule as the latest-news path: a null conversion drops the element.
                    val frapiArticle = toFrapiArticle(article)
                        ?: return@forEachIndexed

                    // position is taken before the layout type is resolved
                    articleListContentMap[articleListContentMap.size] = ArticleListEntry(
                        content = frapiArticle,
                        layoutType = resolveLayoutType(
                            layout = item.layout,
                            index = index
                        ),
                    )
                }
                continuation.resume(Unit)
            }
        }
    }

    /**
     * Returns TOP_FRAPI_ARTICLE only when index is 0 and layout appears in the topArticleArray
     * resource. With layout listed, index 0 gives TOP and index 1 gives STANDARD; an unlisted
     * layout gives STANDARD at every index. The resource array is read again on each call.
     */
    private suspend fun resolveLayoutType(
        layout: String?,
        index: Int
    ): ArticleListLayoutType = coroutineScope {
        suspendCoroutine<ArticleListLayoutType> { continuation ->
            launch(Dispatchers.Default) {
                continuation.resume(
                    if (index == 0 && loadTopArticleArray().contains(layout)) {
                        TOP_FRAPI_ARTICLE
                    } else {
                        STANDARD_FRAPI_ARTICLE
                    }
                )
            }
        }
    }

    /**
     * Appends a section header built from headerText with layout BLOCK_HEADER_SECTION; it always
     * resumes with true, which the caller ignores.
     */
    private suspend fun loadBlockHeader(
        item: BlockItem,
        articleListContentMap: ConcurrentHashMap<Int, ArticleListEntry>,
    ): Boolean = coroutineScope {
        suspendCoroutine<Boolean> { continuation ->
            launch(Dispatchers.Default) {
                val blockHeader = BlockHeader(
                    null,
                    item.headerText
                )
                // add header section to map
                articleListContentMap[articleListContentMap.size] = ArticleListEntry(
                    content = blockHeader,
                    layoutType = BLOCK_HEADER_SECTION,
                )
                continuation.resume(true)
            }
        }
    }

    /**
     * Appends one BANNER_AD entry for a banner with a usable size. It resumes with null and adds
     * nothing when toBannerAdSize() returns null, and resumes with true after inserting.
     */
    private suspend fun loadBannerAd(
        banner: Banner,
        articleListContentMap: ConcurrentHashMap<Int, ArticleListEntry>,
    ): Boolean? = coroutineScope {
        suspendCoroutine<Boolean?> { continuation ->
            launch(Dispatchers.Default) {
                // Without a size there is nothing to request, so the banner block leaves no entry.
                val bannerAdSize = banner.toBannerAdSize() ?: run {
                    continuation.resume(null)
                    return@launch
                }

                // Both the small-screen and the large-screen ad use these same two unit ids and
                // the single size.
                val adUnitIdArticleList = banner.correctAdUnitId
                val adUnitIdNoConsentArticleList = banner.correctNoConsentAdUnitId
                // Position is read before the entry is built and stored under that key, matching
                // the append-at-size rule.
                val position = articleListContentMap.size

                // add bannerAd to map.
                articleListContentMap[position] = ArticleListEntry(
                    content = BannerAds(
                        smallScreen = BannerAd(
                            adUnitId = adUnitIdArticleList,
                            noConsentAdUnitId = adUnitIdNoConsentArticleList,
                            bannerAdSizes = listOf(bannerAdSize)
                        ),
                        largeScreen = BannerAd(
                            adUnitId = adUnitIdArticleList, // same as light
                            noConsentAdUnitId = adUnitIdNoConsentArticleList, // same as light
                            bannerAdSizes = listOf(bannerAdSize)
                        ),
                    ).copyPlain(),
                    layoutType = ArticleListLayoutType.BANNER_AD,
                )
                continuation.resume(true)
            }
        }
    }

    /**
     * Common append used by both builders: stores the content at key map.size with the given
     * layout type and resumes with true.
     */
    private suspend fun insertArticleContent(
        content: ArticleListContent,
        articleListContentMap: ConcurrentHashMap<Int, ArticleListEntry>,
        articleListLayoutType: ArticleListLayoutType
    ): Boolean = coroutineScope {
        suspendCoroutine<Boolean> { continuation ->
            launch(Dispatchers.Default) {
                // With keys 0..n-1, size is always the next free position; for example, three
                // entries put the new one at key 3.
                articleListContentMap[articleListContentMap.size] = ArticleListEntry(
                    content = content,
                    layoutType = articleListLayoutType,
                )
                continuation.resume(true)
            }
        }
    }

    /**
     * Inserts an extra-space entry only when the last entry's content is a FRAPIArticle. On an empty
     * map nothing is added, so the first date header never gets this spacing.
     */
    private suspend fun insertFrontpageMetadata(
        frontpageMetadata: FrontpageMetadata,
        articleListContentMap: ConcurrentHashMap<Int, ArticleListEntry>,
    ): Unit = coroutineScope {
        suspendCoroutine<Unit> { continuation ->
            launch(Dispatchers.Default) {
                if (articleListContentMap.isNotEmpty()) {
                    // size-1 is the last key only because the keys stay contiguous from 0.
                    val lastArticleListEntry = articleListContentMap[articleListContentMap.size - 1]
                    // A null lookup or non-article content, such as a date header or spacer, adds
                    // no spacer.
                    if (lastArticleListEntry?.content is FRAPIArticle) {
                        val headerExtraSpace = BlockHeaderExtraSpace(frontpageMetadata)
                        insertArticleContent(
                            content = headerExtraSpace,
                            articleListContentMap = articleListContentMap,
                            articleListLayoutType = BLOCK_HEADER_EXTRA_SPACE
                        )
                    }
                }
                // Resumes only after the optional insert has been awaited, so the header that
                // follows lands after the spacer.
                continuation.resume(Unit)
            }
        }
    }

    /**
     * Cancellation handler for loadArticleList; it receives the cancellation cause.
     */
    private object CrashlyticsErrorLogger : Function1<Throwable?, Unit> {
        override fun invoke(e: Throwable?) {
            // log error
            if (e != null) {
                // A null cause is ignored; a non-null one is sent to Crashlytics through JPLog
                // under the class's log tag.
                JPLog.logCrash(
                    Firebase.crashlytics,
                    "CAPIArticleListDataGetter",
                    e.fillInStackTrace()
                )
            }
        }
    }
}
