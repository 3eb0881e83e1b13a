package dk.jp.android.features.articleList.stickyHeader

import android.view.View
import java.lang.ref.WeakReference

/**
 * What StickyHeaderItemDecoration asks of the list adapter. Positions are adapter positions.
 */
interface StickyHeaderInterface {
    /** The position of the header at or above position, or -1 when there is none. */
    fun findHeaderPosition(position: Int): Int

    /** Fills the header view for the header at position; -1 hides it. */
    fun bindHeader(headerReference: WeakReference<View>, position: Int): Int

    fun getHeaderLayout(forHeaderPosition: Int): Int

    fun getHeaderBackgroundColor(forHeaderPosition: Int): Int

    fun getHeaderTextColor(forHeaderPosition: Int): Int

    fun isBlockHeader(position: Int): Boolean

    fun isEmpty(): Boolean

    /** True once after the content changed, so a drawn header is built again. */
    fun hasPendingUpdate(): Boolean

    fun isHeaderShown(): Boolean
}
