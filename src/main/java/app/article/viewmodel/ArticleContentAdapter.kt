/*
 * Feeds a list of ContentInterface items into a RecyclerView, picking a layout and a holder class
 * from each item's view type and binding the item to that holder. Banner items get their views
 * built ahead of time in updateContent and kept in a view storage keyed by adapter position.
 * Holders that implement the storage holder interface borrow those views on attach and hand them
 * back on detach. Bound and attached holders are tracked through weak references so podcast
 * positions, pausing and reading-list state can reach live holders. The reading-list flag flows
 * from articleId through a background lookup into applyResultState, which updates the control
 * holder.
 */
package app.article.viewmodel

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.article.holders.ArticleContentHolder
import app.article.holders.ArticleContentReadingListControlHolder
import app.article.holders.ArticleContentShareGiftHolder
import app.article.holders.AuthorsViewHolder
import app.article.holders.EmbedHolder
import app.article.holders.FactHolder
import app.article.holders.HeaderHolder
import app.article.holders.ImageHolder
import app.article.holders.InlineImageHolder
import app.article.holders.ListHolder
import app.article.holders.PodcastItemHolder
import app.article.holders.PodcastViewHolder
import app.article.holders.RatingHolder
import app.article.holders.RelatedArticleHolder
import app.article.holders.TextContentHolder
import app.article.holders.TextViewHolder
import app.article.holders.UnsupportedContentHolder
import app.article.holders.VideoHolder
import app.content.items.ContentInterface
import app.util.adapterPositionOrNull
import app.util.getLifecycleScope
import dk.jp.android.app.JpApplication
import dk.jp.common.JPLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.properties.Delegates
import dk.jp.android.R.layout as LayoutRes
import readinglist.AccessCheckerFactory
import readinglist.AccessState
import recyclerviewviewstorage.AdContainer
import ads.AdFrameHolder
import recyclerviewviewstorage.BannerContent
import recyclerviewviewstorage.RecyclerViewViewStorage as ViewStorage
import recyclerviewviewstorage.RecyclerViewViewStorageHolder as ViewStorageHolder
import banner.BannerMarginHolder
import java.lang.ref.WeakReference

class ArticleContentAdapter : RecyclerView.Adapter<ArticleContentHolder>() {
	/**
	 * Each assignment starts a reading-list lookup, and a null id makes fetchReadingState do
	 * nothing. Holders copy this value only when created, so existing holders keep the value they
	 * were created with.
	 */
	var articleId: String? by Delegates.observable(null) { _, _, newValue ->
		fetchReadingState(JpApplication.context, newValue)
	}

	/**
	 * The observer runs on every assignment, even one that repeats the current value. It updates
	 * the first live control holder, and that holder's callback goes back through
	 * applyResultState, which only reassigns this flag on a real change, so the loop ends.
	 */
	var isArticleInReadingListDelegate: Boolean by Delegates.observable(false) { _, _, newValue ->
		val target = holders.find { it.get() is ArticleContentReadingListControlHolder }?.get() as? ArticleContentReadingListControlHolder

		target?.updateControl(newValue) {
			applyResultState(it)
		}
	}

	/**
	 * An item's index is its adapter position and also its key in viewStorage and
	 * collapsedFactIndices.
	 */
	var contentItems: List<ContentInterface> = emptyList()

	private val viewStorage = ViewStorage()

	// Positions of fact holders that were collapsed when detached
	private var collapsedFactIndices = mutableListOf<Int>()

	/**
	 * Type 7 holders are added here when created and are removed only by clear().
	 */
	val relatedHolders: MutableList<WeakReference<ArticleContentHolder>> = mutableListOf()
	private var topImageHolder: WeakReference<ArticleContentHolder> = WeakReference(null)
	private var holders: MutableList<WeakReference<ArticleContentHolder>> = mutableListOf()

	/**
	 * When createView returns null, nothing is stored and null is returned.
	 */
	private fun createAndBindView(
			context: Context, pos: Int, bannerContent: BannerContent): AdContainer? =
			bannerContent.createView(context)?.also {
				viewStorage.store(pos, it.apply { bindContent(bannerContent) })
			}

	/**
	 * Returns null for non-banner positions. Otherwise it reuses the stored view or builds one,
	 * for example after onDetachedFromRecyclerView has emptied the storage.
	 */
	private fun getOrCreateView(context: Context, pos: Int): AdContainer? =
			(contentItems[pos] as? BannerContent)?.let { content ->
				viewStorage[pos] ?: createAndBindView(context, pos, content)
			}

	/**
	 * Replaces the content and resets the stored views, creating a view for every [BannerContent].
	 *
	 * If null is passed, the views are created with the application context.
	 */
	fun updateContent(context: Context?, updatedArticleContentList: List<ContentInterface>) {
		contentItems = updatedArticleContentList

		// The warning is logged first, and let then yields the application context as the
		// fallback.
		val binderContext: Context = context ?: JPLog.logWarning("ArticleContentAdapter",
				"updateContent is using the applicationContext!").let {
			JpApplication.context
		}

		// Stored views and collapsed indices are keyed by positions in the old list, so they are
		// dropped before the new list is used.
		viewStorage.clear()
		collapsedFactIndices.clear()

		contentItems.forEachIndexed { index, contentItem ->
			(contentItem as? BannerContent)?.let {
				createAndBindView(binderContext, index, it)
			}
		}

		notifyDataSetChanged()
	}

	override fun getItemCount() = contentItems.size

	override fun getItemViewType(position: Int) = contentItems[position].getViewType()

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticleContentHolder {
		val context = parent.context
		val inflater = LayoutInflater.from(context)
		// Types 6 and 17 share the video layout, and types 15 and 22 share the podcast list
		// layout. Type 10 and any other unlisted type throw.
		val layout = when (viewType) {
			1 -> LayoutRes.article_content_header
			2 -> LayoutRes.article_content_text
			3 -> LayoutRes.article_content_fact
			4 -> LayoutRes.article_content_quote
			5 -> LayoutRes.article_content_review
			6 -> LayoutRes.article_content_video
			7 -> LayoutRes.article_content_related
			8 -> LayoutRes.jp_web_content_frame
			9 -> LayoutRes.article_content_inline_image
			11 -> LayoutRes.article_content_list
			12 -> LayoutRes.article_content_byline
			13 -> LayoutRes.article_content_top_image
			14 -> LayoutRes.article_content_podcast_list_item
			15 -> LayoutRes.article_content_podcast_list
			16 -> LayoutRes.article_content_unsupported_content_placeholder
			17 -> LayoutRes.article_content_video
			18 -> LayoutRes.article_content_reading_list_control
			19 -> LayoutRes.article_content_share_gift
			20 -> LayoutRes.jp_banner_ad_content_frame
			21 -> LayoutRes.article_content_banner_ad_margin
			22 -> LayoutRes.article_content_podcast_list
			else -> throw Exception("NO ARTICLE CONTENT WITH ID: $viewType")
		}

		// This when must accept the same view types as the layout when above, or creation throws
		// after inflation has been chosen.
		val holder: ArticleContentHolder = when (viewType) {
			1 -> HeaderHolder(inflater.inflate(layout, parent, false))
			2 -> TextContentHolder(inflater.inflate(layout, parent, false))
			3 -> FactHolder(inflater.inflate(layout, parent, false))
			4 -> TextViewHolder(inflater.inflate(layout, parent, false))
			5 -> RatingHolder(inflater.inflate(layout, parent, false))
			6 -> VideoHolder(inflater.inflate(layout, parent, false))
			17 -> EmbedHolder(inflater.inflate(layout, parent, false))
			7 -> RelatedArticleHolder(inflater.inflate(layout, parent, false)).apply {
				relatedHolders.add(WeakReference(this))
			}
			8, 20 ->
				AdFrameHolder(inflater.inflate(layout, parent, false)).apply {
					setFullWidth(aFullWidth = false)
				}
			9 -> InlineImageHolder(inflater.inflate(layout, parent, false))
			11 -> ListHolder(inflater.inflate(layout, parent, false))
			12 -> AuthorsViewHolder(inflater.inflate(layout, parent, false))
			13 -> ImageHolder(inflater.inflate(layout, parent, false)).apply {
				setFullWidth(aFullWidth = false)
				topImageHolder = WeakReference(this)
			}
			14 -> PodcastItemHolder(inflater.inflate(layout, parent, false))
			15, 22 -> PodcastViewHolder(inflater.inflate(layout, parent, false))
			16 -> UnsupportedContentHolder(inflater.inflate(layout, parent, false))
			18 -> ArticleContentReadingListControlHolder(inflater.inflate(layout, parent, false))
			19 -> ArticleContentShareGiftHolder(inflater.inflate(layout, parent, false))
			21 -> BannerMarginHolder(inflater.inflate(layout, parent, false))
			else -> throw Exception("NO ARTICLE CONTENT WITH ID: $viewType")
		}
		holder.articleId = articleId
		return holder
	}

	override fun onBindViewHolder(holder: ArticleContentHolder, position: Int) {
		bindContentHolder(holder, position)
	}

	fun bindContentHolder(aHolder: ArticleContentHolder, aPosition: Int) {
		// A reused FactHolder is collapsed again if its position was collapsed when it was last
		// detached.
		if (aHolder is FactHolder && aPosition in collapsedFactIndices) {
			aHolder.setExpanded(false)
		}

		aHolder.bindContent(contentItems[aPosition])
		registerHolder(aHolder)
	}

	/**
	 * Called with aIsAttached false when binding and true when attaching. Because when takes only
	 * the first matching branch, a PodcastItemHolder or FactHolder never gets the attach
	 * forwarding.
	 */
	fun registerHolder(aHolder: ArticleContentHolder, aIsAttached: Boolean = false) {
		when (aHolder) {
			is PodcastItemHolder -> {
				aHolder.updatePosition(null)
			}
			is FactHolder -> {
				aHolder.refresh()
			}

			is View.OnAttachStateChangeListener -> {
				if (aIsAttached) {
					aHolder.onViewAttachedToWindow(aHolder.itemView)
				}
			}
		}

		// Matching by hash code keeps a holder from being registered twice when it is both bound
		// and attached.
		if (holders.find { it.get().hashCode() == aHolder.hashCode() } == null) {
			holders.add(WeakReference(aHolder))
		}
	}

	override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
		viewStorage.clear()
		super.onDetachedFromRecyclerView(recyclerView)
	}

	override fun onViewAttachedToWindow(aHolder: ArticleContentHolder) {
		attachHolder(aHolder)
	}

	/**
	 * The stored banner view is handed over before the attach is registered, and the reading-list
	 * control gets the current flag after that.
	 */
	fun attachHolder(aHolder: ArticleContentHolder) {
		when (aHolder) {
			is ViewStorageHolder ->
				aHolder.adapterPositionOrNull?.let { pos ->
					aHolder.itemView.context?.let { context ->
						getOrCreateView(context, pos)?.let { adView ->
							aHolder.setRecyclerViewViewStorageView(adView)
						}
					}
				}
		}

		super.onViewAttachedToWindow(aHolder)
		registerHolder(aHolder, true)

		when (aHolder) {
			is ArticleContentReadingListControlHolder -> {
				aHolder.updateControl(isArticleInReadingListDelegate) {
					applyResultState(it)
				}
			}
		}
	}

	override fun onViewDetachedFromWindow(aHolder: ArticleContentHolder) {
		detachHolder(aHolder)
	}

	/**
	 * Example: a fact at position 4 that is collapsed at detach is added to the list. If it is
	 * expanded at a later detach, it is removed. If the holder has no position, all of this is
	 * skipped, but it still leaves tracking.
	 */
	fun detachHolder(aHolder: ArticleContentHolder) {
		super.onViewDetachedFromWindow(aHolder)

		aHolder.adapterPositionOrNull?.let { pos ->
			when (aHolder) {
				is FactHolder -> {
					// Saves the index of the holder if it's collapsed and removes it when expanded
					if (pos in collapsedFactIndices) {
						if (aHolder.isExpanded()) collapsedFactIndices.remove(pos)
					} else {
						if (!aHolder.isExpanded()) collapsedFactIndices.add(pos)
					}
				}
				is ViewStorageHolder ->
					aHolder.removeRecyclerViewViewStorageView(pos) {
						// The view goes back into storage so a later attach at the same position
						// gets it back through getOrCreateView.
						viewStorage.putBack(pos, it)
					}
				is View.OnAttachStateChangeListener -> {
					// Only holders that are neither FactHolder nor ViewStorageHolder reach this
					// branch.
					aHolder.onViewDetachedFromWindow(aHolder.itemView)
				}
			}
		}

		removeBoundHolder(aHolder)
	}

	fun removeBoundHolder(aHolder: ArticleContentHolder) {
		val target = holders.find { it.get().hashCode() == aHolder.hashCode() }
		if (target != null) {
			holders.remove(target)
		}
	}

	/**
	 * Every live tracked PodcastItemHolder receives the new position. Holders bound later start
	 * from null in registerHolder.
	 */
	fun updateReadingPosition(aPosition: Int) {
		holders.mapNotNull { it.get() as? PodcastItemHolder }.forEach {
			it.updatePosition(aPosition)
		}
	}

	/**
	 * The lookup runs on the IO dispatcher in the lifecycle scope found for aContext. The result
	 * is applied on Main because it changes holder views.
	 */
	fun fetchReadingState(aContext: Context, aArticleId: String?) {
		if (aArticleId != null) {
			getLifecycleScope(aContext).launch(Dispatchers.IO) {
				val checker = AccessCheckerFactory(aContext).create()
				val result = checker.containsItem(aArticleId)
				launch(Dispatchers.Main) {
					applyResultState(result)
				}
			}
		}
	}

	/**
	 * Example: the flag is false and ADDED arrives, so nextState is true and the assignment runs
	 * the observer. A repeated ADDED changes nothing. Any state not listed here leaves the flag as
	 * it is.
	 */
	fun applyResultState(aReadingListResultEnum: AccessState) {
		val inList = isArticleInReadingListDelegate
		val nextState = when (aReadingListResultEnum) {
			AccessState.ADDED, AccessState.IS_IN_READING_LIST -> true
			AccessState.CLEARED, AccessState.IS_NOT_IN_READING_LIST, AccessState.IS_EMPTY, AccessState.REMOVED -> false
			else -> null
		}

		if (nextState != null && nextState != inList) {
			isArticleInReadingListDelegate = nextState
		}
	}

	/**
	 * Calls unbind on every live tracked holder but keeps them tracked.
	 */
	fun pauseHolders() {
		holders.mapNotNull { it.get() }.forEach { it.unbind() }
	}

	/**
	 * A full refresh happens only when at least one banner item exists.
	 */
	fun notifyIfContentChanged() {
		val hasDeferredContent = contentItems.any { it is BannerContent }

		if (hasDeferredContent) {
			notifyDataSetChanged()
		}
	}

	/**
	 * After the storage refresh, each live storage holder that has a position returns its view,
	 * and its item is marked changed so it is redrawn.
	 */
	fun notifyHoldersChanged() {
		viewStorage.refresh()

		holders
				.mapNotNull { it.get() as? ViewStorageHolder }
				.forEach { storageHolder ->
					(storageHolder as? RecyclerView.ViewHolder)?.adapterPositionOrNull?.let { position ->
						storageHolder.removeRecyclerViewViewStorageView(position) { viewStorage.putBack(position, it) }
						notifyItemChanged(position)
					}
				}
	}

	/**
	 * articleId is reset last, and its observer does no lookup for null.
	 */
	fun clear() {
		viewStorage.clear()
		collapsedFactIndices.clear()
		topImageHolder.clear()
		holders.clear()
		contentItems = emptyList()
		relatedHolders.clear()
		articleId = null
	}

	fun recycleViews() {
		viewStorage.pause()
	}

	fun releaseViews() {
		viewStorage.release()
	}
}
