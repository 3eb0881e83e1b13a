package recyclerviewviewstorage

import android.content.Context

/**
 * List content that is shown in a view of its own, kept in a RecyclerViewViewStorage.
 */
interface BannerContent {
    /** A new view for this content, or null when none can be made. */
    fun createView(selectedContext: Context): AdContainer?
}
