package ads

import android.view.View
import android.view.ViewGroup
import app.article.holders.ArticleContentHolder
import app.content.items.ContentInterface
import recyclerviewviewstorage.AdContainer
import recyclerviewviewstorage.BannerContent
import recyclerviewviewstorage.ContentView
import recyclerviewviewstorage.LoadState
import recyclerviewviewstorage.RecyclerViewViewStorageHolder

/**
 * An article row that shows a stored view: a banner ad or a web embed. Its item view is the
 * ContentView frame; the view itself comes from the adapter's storage when the row attaches and
 * goes back there when it detaches.
 */
class AdFrameHolder(view: View) : ArticleContentHolder(view), RecyclerViewViewStorageHolder {

    private val frame: ContentView?
        get() = itemView as? ContentView

    override fun bindContent(content: ContentInterface) {
        frame?.bind(content as? BannerContent, LoadState.UNINITIATED)
    }

    override fun setRecyclerViewViewStorageView(recyclerViewViewStorageViewInterface: AdContainer) {
        frame?.setRecyclerViewViewStorageView(recyclerViewViewStorageViewInterface)
        // In its row now, so the view can load what it shows
        recyclerViewViewStorageViewInterface.loadAdContent()
    }

    override fun removeRecyclerViewViewStorageView(position: Int, putBack: (AdContainer) -> Unit) {
        val container = frame?.getRecyclerViewViewStorageViewInterface() ?: return
        // A view has one parent, so it leaves this row before another row can take it.
        (container as? View)?.let { (it.parent as? ViewGroup)?.removeView(it) }
        putBack(container)
    }
}
