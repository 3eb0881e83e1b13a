package recyclerviewviewstorage

import android.view.View
import android.view.ViewGroup
import app.frontpage.blockheader.BaseBlockViewHolder

/**
 * The banner row. Its item view is the ContentView frame; the banner view itself comes from the
 * adapter's storage when the row attaches, and goes back there when it detaches.
 */
class BannerAdViewHolder(view: View) : BaseBlockViewHolder(view), RecyclerViewViewStorageHolder {

    private val frame: ContentView?
        get() = itemView as? ContentView

    /** The content this row shows; a row not bound to banner content takes no view. */
    private var boundContent: BannerContent? = null

    fun bind(content: BannerContent) {
        boundContent = content
    }

    override fun setRecyclerViewViewStorageView(recyclerViewViewStorageViewInterface: AdContainer) {
        if (boundContent != null) {
            frame?.setRecyclerViewViewStorageView(recyclerViewViewStorageViewInterface)
        }
    }

    override fun removeRecyclerViewViewStorageView(position: Int, putBack: (AdContainer) -> Unit) {
        val container = frame?.getRecyclerViewViewStorageViewInterface() ?: return
        // A view has one parent, so it leaves this row before another row can take it.
        (container as? View)?.let { (it.parent as? ViewGroup)?.removeView(it) }
        putBack(container)
    }
}
