/*
 * Drives a RecyclerView article list from a map of entries keyed by adapter position, picking a
 * layout and view holder from each entry's layout type and binding content by casting it to the
 * type that holder expects. Banner entries get their views built up front in bind and kept in
 * recyclerViewViewStorage by position; attach hands a stored view to its holder and detach puts it
 * back, so those views survive recycling. For the sticky header, the header for a row is the
 * nearest BlockHeader at or above it, and its layout and colors come from that header, with theme
 * colors as fallback. Job ads are reported to analytics once per id until the content changes or
 * reset is called.
 */
package articlelist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import app.frontpage.model.ArticleListEntry
import app.frontpage.model.BlockHeader
import app.frontpage.model.BlockHeaderExtraSpace
import app.frontpage.articlelist.ArticleViewHolder
import app.frontpage.blockheader.BaseBlockViewHolder
import app.frontpage.blockheader.FrontpageBackgroundViewHolder
import app.frontpage.blockheader.JobAdViewHolder
import app.frontpage.blockheader.LinkedZoneHeaderViewHolder
import app.frontpage.blockheader.TitleLinkViewHolder
import app.frontpage.blockheader.ZoneHeaderViewHolder
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import databinding.ZoneHeaderBinding
import dk.jp.android.R
import dk.jp.android.app.JpApplication
import dk.jp.android.entities.frapi.frontpage.article.FRAPIArticle
import dk.jp.android.entities.jobAds.JobAd
import dk.jp.common.JPLog
import java.lang.ref.WeakReference
import kotlin.math.max
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.flow.MutableStateFlow
import recyclerviewviewstorage.AdContainer
import recyclerviewviewstorage.BannerAdViewHolder
import recyclerviewviewstorage.RecyclerViewViewStorage
import recyclerviewviewstorage.BannerContent as RecyclerViewViewStorageContentInterface
import recyclerviewviewstorage.RecyclerViewViewStorageHolder
import dk.jp.android.features.articleList.stickyHeader.StickyHeaderInterface
import app.util.SectionColors
import app.util.findArticleListActivity
import app.util.adapterPositionOrNull

internal class ArticleListAdapter : ArticleRecyclerAdapter(), StickyHeaderInterface {

    /**
     * Keys are adapter positions and getItemCount is the map size, so each position from 0 until
     * size is expected to be a key.
     */
    private var items: Map<Int, ArticleListEntry> = emptyMap()

    /**
     * Ids from snowplowEventData already sent to analytics; bind (on changed content) and reset
     * clear it, so an ad is reported again only after that.
     */
    private val trackedJobAdIds = ArrayList<Int>()

    /**
     * saves recyclerview views bound to specific adapter positions,
     * eg. the banner view
     */
    private val recyclerViewViewStorage = RecyclerViewViewStorage()

    /**
     * Starts true and reset sets it back to true; hasPendingUpdate consumes it, so only the first
     * caller after each reset sees true.
     */
    private val pendingUpdateState = atomic(true)

    /**
     * Backs both isHeaderShown and getHeaderShownState; bindHeader sets it false when there is no
     * header and true otherwise.
     */
    private val headerVisibilityState = MutableStateFlow(false)

    /**
     * An equal map is ignored, so an unchanged update neither rebuilds stored views nor calls
     * notifyDataSetChanged; a changed one replaces items and pre-builds a view for every banner
     * entry before rows attach.
     */
    override fun bind(context: Context?, updatedArticleListContentMap: Map<Int, ArticleListEntry>) {
        if (updatedArticleListContentMap != this.items) {
            this.items = updatedArticleListContentMap
            val adapterContext = context ?: JpApplication.context.also {
                JPLog.logDebug("ArticleListAdapterImpl", "updateContent is using the applicationContext!")
            }
            // Storage is keyed by position, so views for the old positions are dropped before the
            // new ones are stored.
            recyclerViewViewStorage.clear()
            for ((index, entry) in updatedArticleListContentMap) {
                entry.content.let { articleListContent ->
                    if (articleListContent is RecyclerViewViewStorageContentInterface) {
                        createAndStoreView(adapterContext, index, articleListContent)
                    }
                }
            }
            // New content restarts job ad tracking, so ads seen again after a change are reported
            // again.
            trackedJobAdIds.clear()
            notifyDataSetChanged()
        }
    }

    /**
     * When createView returns null nothing is stored and null is returned; otherwise the view is
     * bound to its content before it is stored.
     */
    private fun createAndStoreView(
        context: Context,
        position: Int,
        bannerContent: RecyclerViewViewStorageContentInterface
    ): AdContainer? =
        bannerContent.createView(context)?.also {
            it.bindContent(bannerContent)
            recyclerViewViewStorage.store(position, it)
        }

    /**
     * Returns the stored view for a banner position, or builds and stores one on a miss (for
     * example after clear or release); positions that aren't banners, or aren't in items, give
     * null.
     */
    fun getOrCreateView(context: Context, position: Int): AdContainer? {
        val currentItem = items[position]?.content
        return if (currentItem is RecyclerViewViewStorageContentInterface) {
            recyclerViewViewStorage.get(position) ?: createAndStoreView(
                context,
                position,
                currentItem
            )
        } else null
    }

    /**
     * Releases stored views and empties items without notifying the RecyclerView, then re-arms
     * pendingUpdateState so the next hasPendingUpdate returns true.
     */
    fun reset() {
        this.recyclerViewViewStorage.release()
        this.items = emptyMap()
        this.trackedJobAdIds.clear()
        this.pendingUpdateState.value = true
    }

    /**
     * Unlike reset, items stay in place; the stored views are refreshed after the RecyclerView is
     * told to rebind.
     */
    override fun clear() {
        this.notifyDataSetChanged()
        this.recyclerViewViewStorage.refresh()
    }

    /**
     * Each holder type casts the content to the one type it binds; a mismatch raises
     * ClassCastException, which is logged and recorded to Crashlytics so the row stays unbound
     * instead of crashing the list.
     */
    override fun onBindViewHolder(holder: BaseBlockViewHolder, position: Int) {
        val crashlytics = Firebase.crashlytics
        try {
            // The `!!` requires the position to be a key of items.
            val (articleListContent, layoutType) = items[position]!!
            when (holder) {
                is ArticleViewHolder ->
                    holder.bind(articleListContent as FRAPIArticle, layoutType)

                is FrontpageBackgroundViewHolder ->
                    holder.bind(articleListContent as BlockHeaderExtraSpace)

                is LinkedZoneHeaderViewHolder ->
                    holder.bind(articleListContent as BlockHeader)

                is ZoneHeaderViewHolder ->
                    holder.bind(articleListContent as BlockHeader)

                is TitleLinkViewHolder ->
                    holder.bind(articleListContent as BlockHeader)

                is JobAdViewHolder ->
                    holder.update(articleListContent as JobAd)

                is BannerAdViewHolder ->
                    holder.bind(articleListContent as RecyclerViewViewStorageContentInterface)

                else -> {
                    // A holder type not handled above is only logged; its row keeps whatever it
                    // showed before.
                    val message =
                        "Unknown ArticleListContentHolder encountered: ${holder::class}"
                    JPLog.logInfoTagged(TAG, message)
                    crashlytics.log(message)
                }
            }
        } catch (exception: ClassCastException) {
            val message =
                "Wrong content for ArticleListContentHolder(${holder.javaClass.simpleName}): ${exception.message}"
            JPLog.logInfoTagged(TAG, message)
            // Wrapping adds the holder's class name, so the recorded exception shows which holder
            // got the wrong content.
            crashlytics.recordException(Exception(message, exception))
        }
    }

    override fun getItemCount(): Int = this.items.size

    /**
     * A position missing from items falls back to STANDARD_FRAPI_ARTICLE; onCreateViewHolder turns
     * this ordinal back into the enum, so both depend on the same enum order.
     */
    override fun getItemViewType(position: Int): Int =
        (items[position]?.layoutType ?: ArticleListLayoutType.STANDARD_FRAPI_ARTICLE).ordinal

    /**
     * Walks from position down to 0 and returns the first position holding a BlockHeader, or -1 if
     * there is none; with headers at 0 and 5, position 7 gives 5, position 3 gives 0.
     */
    override fun findHeaderPosition(position: Int): Int =
        (position downTo 0)
            .map { pos -> isBlockHeader(pos) to pos }
            .firstOrNull { (isHeader, _) -> isHeader }
            ?.second
            ?: -1

    private fun getHeaderContent(position: Int): BlockHeader? =
        items[findHeaderPosition(position).coerceIn(0, if (items.isNotEmpty()) items.size - 1 else 0)]?.content as? BlockHeader

    /**
     * With position -1 the header view is collapsed to zero height and the header state is set
     * hidden; otherwise the title comes from the entry at position and the state is set shown. If
     * the weakly held view is gone, only the state changes.
     */
    override fun bindHeader(headerReference: WeakReference<View>, position: Int): Int {
        return if (position == -1) {
            headerReference.get()?.apply {
                this.layoutParams?.height = 0
            }
            getHeaderShownState().value = false
            if (getHeaderShownState().value) 2 else 0
        } else {
            headerReference.get()?.let { headerView ->
                val headerBinding = ZoneHeaderBinding.bind(headerView)
                // The title is set to null when the entry isn't a BlockHeader.
                headerBinding.title.text = (items[position]?.content as? BlockHeader)?.title
            }
            getHeaderShownState().value = true
            if (!getHeaderShownState().value) 1 else 0
        }
    }

    /**
     * Scans forward from forHeaderPosition (negatives read as 0) for the first BlockHeader, taking
     * values in the map's iteration order as position order; only its two special layout types get
     * their own layout, all else the plain block header.
     */
    override fun getHeaderLayout(forHeaderPosition: Int): Int {
        val startPosition = max(forHeaderPosition, 0)
        val sub  = items.values.map { it.content }.subList(startPosition, items.size)
        val blockHeaderLayoutType = sub.firstOrNull { it is BlockHeader }?.let { articleContent ->
            (articleContent as BlockHeader).layoutType
        }
        return when (blockHeaderLayoutType) {
            ArticleListLayoutType.BLOCK_HEADER_FRAPI_ZONE -> R.layout.article_list_block_header_frapi_zone
            ArticleListLayoutType.LATEST_NEWS_BLOCK_HEADER -> R.layout.article_list_block_header_latest_news
            else -> R.layout.article_list_block_header
        }
    }

    /**
     * resolveColor is used only when the header, its metadata and headerColor are all non-null;
     * otherwise colorPrimary is read from the application context's theme.
     */
    override fun getHeaderBackgroundColor(forHeaderPosition: Int): Int {
        val headerContent = getHeaderContent(forHeaderPosition)
        val zoneMetadata = headerContent?.metadata
        val headerColor = zoneMetadata?.headerColor

        return if (headerContent != null && zoneMetadata != null && headerColor != null) {
            SectionColors.resolveColor(headerColor, true)
        } else {
            ResourcesCompat.getColor(
                JpApplication.context.resources,
                R.color.colorPrimary,
                JpApplication.context.theme
            )
        }
    }

    /**
     * Same fallback rule as the background color, with headerFontColor and whiteNoAlpha.
     */
    override fun getHeaderTextColor(forHeaderPosition: Int): Int {
        val headerContent = getHeaderContent(forHeaderPosition)
        val zoneMetadata = headerContent?.metadata
        val headerFontColor = zoneMetadata?.headerFontColor

        return if (headerContent != null && zoneMetadata != null && headerFontColor != null) {
            SectionColors.resolveColor(headerFontColor, true)
        } else {
            ResourcesCompat.getColor(
                JpApplication.context.resources,
                R.color.whiteNoAlpha,
                JpApplication.context.theme
            )
        }
    }

    override fun isBlockHeader(position: Int): Boolean =
        items[position]?.content is BlockHeader

    override fun isEmpty(): Boolean = items.isEmpty()

    /**
     * compareAndSet returns true only on the call that flips the flag from true to false.
     */
    override fun hasPendingUpdate(): Boolean = pendingUpdateState.compareAndSet(true, false)

    override fun isHeaderShown(): Boolean = getHeaderShownState().value

    override fun getHeaderShownState(): MutableStateFlow<Boolean> = headerVisibilityState

    override fun reload() {
        recyclerViewViewStorage.reload()
    }

    /** Pauses the stored views while the list's screen is paused; reload resumes them. */
    fun pause() {
        recyclerViewViewStorage.pause()
    }

    /**
     * viewType is an ordinal from getItemViewType. Both `when` blocks cover every layout type, so
     * a new type needs a layout and a holder here; BLOCK_HEADER and BLOCK_HEADER_SECTION share a
     * holder but not a layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseBlockViewHolder {
        val layoutType = ArticleListLayoutType.entries[viewType]
        val layout = when (layoutType) {
            ArticleListLayoutType.BANNER_AD -> R.layout.jp_banner_ad_content_frame
            ArticleListLayoutType.BLOCK_HEADER_EXTRA_SPACE -> R.layout.article_list_block_header_extra_space
            ArticleListLayoutType.BLOCK_HEADER_FRAPI_ZONE -> R.layout.article_list_block_header_frapi_zone
            ArticleListLayoutType.LATEST_NEWS_BLOCK_HEADER -> R.layout.article_list_block_header_latest_news
            ArticleListLayoutType.BLOCK_HEADER_SECTION -> R.layout.article_list_block_header_section
            ArticleListLayoutType.BLOCK_HEADER -> R.layout.article_list_block_header
            ArticleListLayoutType.DAILY_LIVE_CONTENT_ARTICLE -> R.layout.article_list_row_new_frapi_daily_live_content
            ArticleListLayoutType.JOB_AD -> R.layout.article_list_job_ad
            ArticleListLayoutType.LATEST_NEWS_FRAPI_ARTICLE -> R.layout.article_list_row_new_frapi_latest_news
            ArticleListLayoutType.MOST_READ_FRAPI_ARTICLE -> R.layout.article_list_row_new_frapi_most_read
            ArticleListLayoutType.STANDARD_FRAPI_ARTICLE -> R.layout.article_list_row_new_frapi_standard
            ArticleListLayoutType.TOP_FRAPI_ARTICLE -> R.layout.article_list_row_new_frapi_top
        }
        val view = LayoutInflater
            .from(parent.context)
            .inflate(layout, parent, false)
        return when (layoutType) {
            ArticleListLayoutType.JOB_AD -> JobAdViewHolder(view)
            ArticleListLayoutType.BANNER_AD -> BannerAdViewHolder(view)
            ArticleListLayoutType.BLOCK_HEADER,
            ArticleListLayoutType.BLOCK_HEADER_SECTION -> LinkedZoneHeaderViewHolder(view)

            ArticleListLayoutType.LATEST_NEWS_BLOCK_HEADER -> TitleLinkViewHolder(view)
            ArticleListLayoutType.BLOCK_HEADER_FRAPI_ZONE -> ZoneHeaderViewHolder(view)
            ArticleListLayoutType.BLOCK_HEADER_EXTRA_SPACE -> FrontpageBackgroundViewHolder(view)
            ArticleListLayoutType.STANDARD_FRAPI_ARTICLE,
            ArticleListLayoutType.TOP_FRAPI_ARTICLE,
            ArticleListLayoutType.MOST_READ_FRAPI_ARTICLE,
            ArticleListLayoutType.LATEST_NEWS_FRAPI_ARTICLE,
            ArticleListLayoutType.DAILY_LIVE_CONTENT_ARTICLE -> ArticleViewHolder(view)
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Stored views are released before super when the adapter leaves the RecyclerView.
        recyclerViewViewStorage.release()
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * Storage holders get the stored (or newly built) view for their position, article holders
     * have their image bound again, attach-listener holders receive the event, and job ads are
     * reported once per id.
     */
    override fun onViewAttachedToWindow(holder: BaseBlockViewHolder) {
        super.onViewAttachedToWindow(holder)

        // Without an adapter position the storage view and image steps are skipped, but the
        // listener and job ad steps below still run.
        holder.adapterPositionOrNull?.let { adapterPosition ->
            if (holder is RecyclerViewViewStorageHolder) {
                getOrCreateView(holder.itemView.context, adapterPosition)?.let { adContainer ->
                    holder.setRecyclerViewViewStorageView(adContainer)
                }
            }
            // Re-applies the article content to the attached holder; failures are ignored
            try {
                (holder as? ArticleViewHolder)?.let { articleHolder ->
                    items[adapterPosition]?.let { (articleListContent, layoutType) ->
                        articleHolder.bindImage(articleListContent as FRAPIArticle, layoutType)
                    }
                }
            } catch (exception: Exception) {
            }
        }

        if (holder is View.OnAttachStateChangeListener) {
            holder.onViewAttachedToWindow(holder.itemView)
        }

        if (holder is JobAdViewHolder) {
            holder.adapterPositionOrNull?.let {
                val content = items[it]?.content
                val jobAd = content as? JobAd
                jobAd?.let {
                    it.snowplowEventData?.let {
                        // The tracking id is sent as a one-element set of its string form, and it
                        // is marked as tracked even when no article list activity is found, so it
                        // is not sent later.
                        if (!trackedJobAdIds.contains(it)) {
                            findArticleListActivity(holder.itemView.context)?.let { articleListActivity ->
                                articleListActivity.analyticsFacade.updateJobAds(setOf(it.toString()))
                            }
                            trackedJobAdIds.add(it)
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs only when the holder still has an adapter position. A storage holder returns its view
     * through the callback, which puts it back under the same position for the next attach; only
     * holders that aren't storage holders get the detach event forwarded.
     */
    override fun onViewDetachedFromWindow(holder: BaseBlockViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.adapterPositionOrNull?.let { adapterPosition ->
            if (holder is RecyclerViewViewStorageHolder) {
                holder.removeRecyclerViewViewStorageView(adapterPosition) { view ->
                    this@ArticleListAdapter.recyclerViewViewStorage.putBack(
                        adapterPosition,
                        view
                    )
                }
            } else if (holder is View.OnAttachStateChangeListener) {
                holder.onViewDetachedFromWindow(holder.itemView)
            }
        }
    }
}
