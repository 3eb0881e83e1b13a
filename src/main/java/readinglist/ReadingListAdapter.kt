/*
 * Adapts a paged reading list to a RecyclerView, showing saved articles followed by one footer
 * row. Pages arrive through addPage and are stored by their start offset. The item, count and
 * next-offset helpers read that map, and the RecyclerView overrides use them to size the list and
 * choose each row's kind. The footer either asks for the next page when it is attached, says there
 * is no connection, or offers to clear the list. Removing an article goes through
 * refreshHolderAsync, which runs removeArticle on the main dispatcher and then picks which notify
 * call to make from its result.
 */
package readinglist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import articlelist.ArticleListLayoutType
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import databinding.LoadingBinding
import databinding.NoMoreBinding
import databinding.ReadingListItemBinding
import databinding.ReadingListFooterBinding
import dk.jp.android.entities.bff.readingList.ReadingListItem
import dk.jp.android.entities.bff.readingList.ReadingListWithOffset
import dk.jp.android.entities.bff.readingList.getArticleIds
import dk.jp.android.utils.JPBottomSheetDialogFragment
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import app.frontpage.articlelist.ArticleViewHolder
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import dk.jp.android.R.string as AppStringResources
import app.search.results.LoadingMoreViewHolder
import app.sync.ArticleLoader
import app.util.adapterPositionOrNull
import app.util.findArticleListActivity
import app.util.getLifecycleScope
import app.util.showClearReadingListSheet
import app.util.showMissingInternetSheetForSource
import app.util.showTechnicalErrorSheetForSource
import app.util.hideExtrasIfAuthorized

/**
 * Holds no list of its own: every count, position and bind is derived from offsetToPage when
 * asked. Item positions therefore follow the order of the flattened pages, and the footer sits at
 * position countItems().
 */
class ReadingListAdapter :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // ===========
    // === CFG ===
    // ===========
    fun ViewType.toCode(): Int =
        when (this) {
            ViewType.VIEW_ITEM -> 0
            ViewType.VIEW_LOADING -> 1
            ViewType.VIEW_NO_INTERNET_CONNECTION -> 2
            ViewType.VIEW_NO_MORE -> 3
        }

    /**
     * Any code other than 0, 1 or 2 falls to VIEW_NO_MORE, so a new ViewType needs its own branch
     * here as well as in toCode.
     */
    fun Int.toViewType(): ViewType =
        when (this) {
            0 -> ViewType.VIEW_ITEM
            1 -> ViewType.VIEW_LOADING
            2 -> ViewType.VIEW_NO_INTERNET_CONNECTION
            else -> ViewType.VIEW_NO_MORE
        }


    // ===============
    // === ITEMS ===
    // ===============
    private val offsetToPage: MutableMap<Int, ReadingListWithOffset> = mutableMapOf()


    // ================================
    // === INTERNAL MANAGING METHODS ===
    // ================================
    fun addPage(page: ReadingListWithOffset) {
        // A first page whose article ids differ from the stored first page means the list changed
        // on the server side, so every cached page is dropped. For example, stored ids [1, 2]
        // against incoming [1, 3] clears all pages, while an identical first page only replaces
        // entry 0 and keeps later pages.
        if (
            page.offsetCurrent == 0
            && page.getArticleIds() != offsetToPage[0]?.getArticleIds()
        ) {
            offsetToPage.clear()
        }

        // Duplicates are removed only within this page, keeping the first item for each article
        // id. The rest are then ordered newest saved first.
        val mergedItems = page
            .readingListItems
            .distinctBy { listItem -> listItem.frapiArticle.id }
            .sortedByDescending { listItem -> listItem.savedTimeInMillisecondsSinceEpoch }
        offsetToPage[page.offsetCurrent] = ReadingListWithOffset(
            offsetCurrent = page.offsetCurrent,
            offsetNext = page.offsetNext,
            readingListItems = mergedItems,
        )

        // A full refresh is used because a reset or a replaced page can change any number of rows
        // at once.
        notifyDataSetChanged()
    }

    /**
     * Items are concatenated in the map's iteration order, and adapter positions index straight
     * into this list. toMap copies the map first, so the result is a snapshot that later addPage
     * calls do not affect.
     */
    fun flattenItems(): List<ReadingListItem> =
        offsetToPage
            .toMap()
            .flatMap { (_, page) -> page.readingListItems }

    /**
     * Counts rows without flattening. It is called on every getItemCount and getItemViewType, so
     * it runs often.
     */
    fun countItems(): Int =
        offsetToPage.values.sumOf { page ->
            page.readingListItems.count()
        }

    /**
     * Takes offsetNext from the page with the highest offset. Pages at 0 and 20 with the latter's
     * offsetNext 40 give 40; null means no later page is known, which selects the "no more"
     * footer.
     */
    fun lastOffsetNext(): Int? =
        offsetToPage
            .maxByOrNull { (offset, _) -> offset }
            ?.value
            ?.offsetNext


    // ============================
    // === EXTERNAL MANAGING METHODS ===
    // ============================
    fun refresh() {
        // Rebinds every row, for example after something outside the adapter changes how articles
        // should be shown.
        this.notifyDataSetChanged()
    }

    fun hasItems(): Boolean = this.countItems() > 0

    /**
     * Suspends until a removal attempt for the holder's row has finished and the adapter has been
     * told about it. All work runs on the main dispatcher because it touches views and notifies
     * the RecyclerView.
     */
    suspend fun refreshHolderAsync(holder: ViewHolder) {
        coroutineScope {
            suspendCancellableCoroutine<Unit> { continuation ->
                launch(Dispatchers.Main) {
                    val context = holder.itemView.context
                    val applicationContext = context.applicationContext
                    val accessChecker = AccessCheckerFactory(applicationContext).create()

                    // A holder that is no longer bound to a position has nothing to remove, so the
                    // call finishes without any notify.
                    val position = holder.adapterPositionOrNull
                    if (position == null) {
                        continuation.resume(Unit)
                        return@launch
                    }

                    val item = this@ReadingListAdapter.flattenItems().getOrNull(position)
                    val isRemoved = when (item) {
                        null -> null
                        else -> this@ReadingListAdapter.removeArticle(
                            accessChecker = accessChecker,
                            holder = holder,
                            item = item,
                        )
                    }

                    // A null item counts as not removed.
                    when (isRemoved ?: false) {
                        true -> {
                            val isItemsEmpty = (this@ReadingListAdapter.countItems() == 0)
                            // notifyItemRemoved accounts for one row, but the last removal also
                            // drops the footer. With one item getItemCount goes from 2 to 0, so a
                            // full refresh keeps RecyclerView's count consistent.
                            if (isItemsEmpty) {
                                this@ReadingListAdapter.notifyDataSetChanged()
                            }
                        }
                        else -> {
                            // When nothing was removed, the row is rebound so it shows the
                            // unchanged article again.
                            this@ReadingListAdapter.notifyItemChanged(position)
                        }
                    }

                    continuation.resume(Unit)
                }

                // Only a cancellation that carries a cause is logged to Crashlytics; plain
                // cancellation passes silently.
                continuation.invokeOnCancellation { e ->
                    e?.let {
                        JPLog.logCrash(
                            crashlytics = Firebase.crashlytics,
                            tag = "ReadingListAdapter",
                            throwable = it,
                        )
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the server confirmed the removal and the item was taken out of its
     * cached page. Every failure case returns false, and some of them first show a bottom sheet.
     */
    private suspend fun removeArticle(
        accessChecker: AccessChecker,
        holder: ViewHolder,
        item: ReadingListItem,
    ): Boolean {
        return coroutineScope {
            suspendCancellableCoroutine<Boolean> { continuation ->
                launch(Dispatchers.Main) {
                    // Position is read again here because it is needed for notifyItemRemoved after
                    // the server call.
                    val position = holder.adapterPositionOrNull
                    if (position == null) {
                        continuation.resume(false)
                        return@launch
                    }

                    // Removal is keyed by the article id as a string; an article without an id
                    // cannot be removed.
                    val articleId = item.frapiArticle.id
                        ?.toString()
                    if (articleId == null) {
                        continuation.resume(false)
                        return@launch
                    }

                    val context = holder.itemView.context
                    // Without the hosting activity no fragment manager is available for the error
                    // sheets, so the attempt is abandoned.
                    val articleListActivity = findArticleListActivity(context)
                    if (articleListActivity == null) {
                        continuation.resume(false)
                        return@launch
                    }

                    val fragmentManager = articleListActivity.supportFragmentManager

                    when (accessChecker.removeFromReadingList(articleId)) {
                        AccessState.REMOVED -> {
                            // The owning page is found by item equality, and the item is also
                            // taken out by equality when the page is rebuilt below.
                            val removedEntry = offsetToPage
                                .entries
                                .find { (_, readingListWithOffset) ->
                                    readingListWithOffset.readingListItems.contains(item)
                                }
                                ?.toPair()
                            if (removedEntry == null) {
                                continuation.resume(false)
                                return@launch
                            }

                            val (removedKey, removedValue) = removedEntry
                            // The page is replaced with a copy minus the item, keeping its
                            // offsets, so lastOffsetNext and later paging are unaffected.
                            offsetToPage[removedKey] = ReadingListWithOffset(
                                offsetCurrent = removedKey,
                                offsetNext = removedValue.offsetNext,
                                readingListItems = (removedValue.readingListItems - item),
                            )

                            this@ReadingListAdapter.notifyItemRemoved(position)
                            true
                        }
                        AccessState.MISSING_INTERNET_CONNECTION -> {
                            // The retry action calls removeArticle again with the same holder and
                            // item, so its position is re-checked at that time.
                            JPBottomSheetDialogFragment().apply {
                                doOnCreateContentView {
                                    showMissingInternetSheetForSource(
                                        errorSourceEnum = ListOperation.REMOVE,
                                        dismiss = this@apply::dismiss,
                                        tryAgain = {
                                            this@ReadingListAdapter.removeArticle(
                                                accessChecker = accessChecker,
                                                holder = holder,
                                                item = item,
                                            )
                                        },
                                    )
                                }
                            }.showNow(fragmentManager, null)
                            false
                        }
                        AccessState.UNAUTHORIZED -> {
                            JPBottomSheetDialogFragment().apply {
                                doOnCreateContentView {
                                    // Access is judged when the sheet builds its content, from the
                                    // activity's view model; if that view model is gone it counts
                                    // as not authorized.
                                    hideExtrasIfAuthorized(
                                        isAuthorized = {
                                            val viewModelRef = articleListActivity.articleListViewModelRef
                                            val viewModel = viewModelRef.get()
                                            viewModel != null && viewModel.hasAccess()
                                        },
                                    )
                                }
                            }.showNow(fragmentManager, null)
                            false
                        }
                        else -> {
                            // Any other access state is shown as a technical error with the same
                            // retry path as a missing connection.
                            JPBottomSheetDialogFragment().apply {
                                doOnCreateContentView {
                                    showTechnicalErrorSheetForSource(
                                        errorSourceEnum = ListOperation.REMOVE,
                                        dismiss = this@apply::dismiss,
                                        tryAgain = {
                                            this@ReadingListAdapter.removeArticle(
                                                accessChecker = accessChecker,
                                                holder = holder,
                                                item = item,
                                            )
                                        },
                                    )
                                }
                            }.showNow(fragmentManager, null)
                            false
                        }
                    }.also { isRemoved ->
                        continuation.resume(isRemoved)
                    }
                }

                // Same cancellation logging as in refreshHolderAsync.
                continuation.invokeOnCancellation { e ->
                    e?.let {
                        JPLog.logCrash(
                            crashlytics = Firebase.crashlytics,
                            tag = "ReadingListAdapter",
                            throwable = it,
                        )
                    }
                }
            }
        }
    }


    // ====================================
    // === OVERRIDING RECYCLERVIEW STUFF ===
    // ====================================
    // A footer row is only added when there are items
    override fun getItemCount(): Int {
        // With zero items no footer is added, so an empty list has no rows at all.
        val itemCount = countItems()
        return if (itemCount > 0) itemCount + 1 else itemCount
    }

    /**
     * Rows below countItems() are articles; the single row at countItems() is the footer, whose
     * kind depends on paging and connectivity at that moment. With 3 items, positions 0 to 2 are
     * articles and 3 is the footer.
     */
    override fun getItemViewType(position: Int): Int {
        val itemCount = countItems()
        // Connectivity is read on each call, so the footer kind can change between binds without
        // any page changing.
        val isConnected = NetworkConnectivityMonitor.instance.isConnected()

        val lastOffsetNext = lastOffsetNext()

        return when {
            position < itemCount -> {
                ViewType.VIEW_ITEM.toCode()
            }
            (lastOffsetNext != null) && isConnected -> {
                ViewType.VIEW_LOADING.toCode()
            }
            (lastOffsetNext != null) && !isConnected -> {
                ViewType.VIEW_NO_INTERNET_CONNECTION.toCode()
            }
            else -> {
                ViewType.VIEW_NO_MORE.toCode()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Each footer kind inflates its own layout; only VIEW_ITEM rows hold article content.
        return when (viewType.toViewType()) {
            ViewType.VIEW_ITEM -> {
                val inflater = LayoutInflater.from(parent.context)
                val binding = ReadingListItemBinding.inflate(inflater, parent, false)

                val view = binding.root
                ArticleViewHolder(
                    view = view,
                    showStyledTitle = false,
                )
            }
            ViewType.VIEW_LOADING -> {
                val inflater = LayoutInflater.from(parent.context)
                val binding = LoadingBinding.inflate(inflater, parent, false)

                val view = binding.root
                LoadingMoreViewHolder(view = view)
            }
            ViewType.VIEW_NO_MORE -> {
                val inflater = LayoutInflater.from(parent.context)
                val binding = NoMoreBinding.inflate(inflater, parent, false)

                val context = parent.context

                // The context is captured from the parent so the click can find the hosting
                // activity later.
                binding.clearButton.setOnClickListener {
                    val articleListActivity = findArticleListActivity(context)
                    if (articleListActivity == null) {
                        return@setOnClickListener
                    }

                    val fragmentManager = articleListActivity.supportFragmentManager
                    JPBottomSheetDialogFragment().apply {
                        doOnCreateContentView {
                            showClearReadingListSheet(
                                fragmentManager = fragmentManager,
                                dismiss = { this@apply.dismiss() },
                            )
                        }
                    }.showNow(fragmentManager, null)
                }

                val view = binding.root
                NoMoreViewHolder(view = view)
            }
            ViewType.VIEW_NO_INTERNET_CONNECTION -> {
                val inflater = LayoutInflater.from(parent.context)
                // The no-connection footer reuses LoadingMoreViewHolder, so attaching it also
                // triggers the next-page request in onViewAttachedToWindow.
                val binding = ReadingListFooterBinding.inflate(inflater, parent, false).apply {
                    footerText.setText(AppStringResources.loading_no_internet)
                }

                val view = binding.root
                LoadingMoreViewHolder(view = view)
            }
        }
    }

    /**
     * Only article rows are bound here; footer holders were set up at creation and need nothing
     * per position.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val slotItem = this.flattenItems().getOrNull(position)

        when (holder) {
            is ArticleViewHolder -> {
                if (slotItem != null) {
                    holder.bind(
                        article = slotItem.frapiArticle,
                        articleListContentLayoutType = ArticleListLayoutType.STANDARD_FRAPI_ARTICLE,
                    )
                }
            }
        }
    }

    /**
     * Article images are bound on attach rather than in onBindViewHolder, so images load only for
     * rows about to appear on screen.
     */
    override fun onViewAttachedToWindow(holder: ViewHolder) {
        super.onViewAttachedToWindow(holder)

        // Any exception while binding the image is caught and ignored, so the footer and listener
        // handling below still run.
        try {
            val position = holder.adapterPositionOrNull

            val articleHolder = when (holder) {
                is ArticleViewHolder -> holder
                else -> null
            }

            if (position != null && articleHolder != null) {
                val slotItem = this.flattenItems().getOrNull(position)

                if (slotItem != null) {
                    articleHolder.bindImage(
                        article = slotItem.frapiArticle,
                        articleListContentLayoutType = ArticleListLayoutType.STANDARD_FRAPI_ARTICLE,
                    )
                }
            }
        } catch (e: Exception) {
        }

        // Each time a loading footer comes on screen, the page at lastOffsetNext is requested on
        // the IO dispatcher, tied to the lifecycle scope found from the view's context.
        when (holder) {
            is LoadingMoreViewHolder -> {
                val lastOffsetNext = this.lastOffsetNext()

                if (lastOffsetNext != null) {
                    val context = holder.itemView.context
                    val applicationContext = context.applicationContext
                    val accessChecker = AccessCheckerFactory(
                        context = applicationContext,
                    ).create()

                    getLifecycleScope(context).launch(Dispatchers.IO) {
                        accessChecker.syncReadingList(
                            offset = lastOffsetNext,
                            mode = ArticleLoader.ONLINE,
                        )
                    }
                }
            }
        }

        (holder as? View.OnAttachStateChangeListener)?.onViewAttachedToWindow(holder.itemView)
    }

    /**
     * Holders that listen for attach state get the detach event forwarded, matching the attach
     * forwarding above.
     */
    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        super.onViewDetachedFromWindow(holder)

        (holder as? View.OnAttachStateChangeListener)?.onViewDetachedFromWindow(holder.itemView)
    }
}
