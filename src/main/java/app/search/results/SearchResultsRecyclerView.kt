package app.search.results

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

/**
 * The search results list. While a page loads it shows the loading view; with no results and
 * nothing loading it shows the empty view, which carries the view model's message.
 */
class SearchResultsRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : RecyclerView(context, attrs) {

    private var emptyView: WeakReference<View>? = null
    private var loadingView: WeakReference<View>? = null
    private var loading = false

    private val dataObserver = object : AdapterDataObserver() {
        override fun onChanged() = updateStateViews()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = updateStateViews()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = updateStateViews()
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        this.adapter?.unregisterAdapterDataObserver(dataObserver)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(dataObserver)
        updateStateViews()
    }

    fun setEmptyView(view: WeakReference<View>) {
        emptyView = view
        updateStateViews()
    }

    fun setLoadingView(view: WeakReference<View>) {
        loadingView = view
        updateStateViews()
    }

    /** The empty view's message; null clears it. */
    fun setMsg(@StringRes msg: Int?) {
        (emptyView?.get() as? TextView)?.text = msg?.let { context.getString(it) }
    }

    /** Whether a page of results is loading. */
    fun setLoading(isLoading: Boolean) {
        loading = isLoading
        updateStateViews()
    }

    private fun updateStateViews() {
        val isEmpty = (adapter?.itemCount ?: 0) == 0
        loadingView?.get()?.visibility = if (loading) View.VISIBLE else View.GONE
        emptyView?.get()?.visibility = if (isEmpty && !loading) View.VISIBLE else View.GONE
    }
}
