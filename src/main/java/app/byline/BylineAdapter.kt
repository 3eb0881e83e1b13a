/*
 * Shows a list of byline entries in a RecyclerView, choosing a holder and layout from each entry's
 * view type. Besides the usual RecyclerView callbacks, it keeps weak references to holders that
 * have been bound or attached and not yet detached. That way unbindAttachedHolders can reach every
 * live holder without keeping detached ones in memory. Binding and attaching both register a
 * holder, and detaching removes it.
 */
package app.byline

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference
import dk.jp.android.R.layout as LayoutRes

class BylineAdapter : RecyclerView.Adapter<BaseBylineViewHolder>() {
    /**
     * Read on every count, type and bind callback, so a holder gets whatever entry sits at its
     * position when it is bound.
     */
    var contents: List<BylineContent> = listOf()

    /**
     * Weak, so holders the RecyclerView drops can still be collected; duplicates are kept out by
     * hash code.
     */
    private val attachedHolders = mutableListOf<WeakReference<BaseBylineViewHolder>>()

    override fun getItemCount(): Int = contents.size

    override fun getItemViewType(position: Int): Int = contents[position].viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseBylineViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        // Types 3 and 4 share one layout and holder, which reads either MaerkeContent or
        // AlternativeBylineContent; any other type throws.
        return when (viewType) {
            1 ->
                AuthorComplexViewHolder(
                    inflater.inflate(
                        LayoutRes.byline_author_complex_content,
                        parent,
                        false
                    )
                )
            3 ->
                MaerkeViewHolder(
                    inflater.inflate(LayoutRes.byline_maerke_content, parent, false)
                )
            2 ->
                SimpleBylineViewHolder(
                    inflater.inflate(LayoutRes.byline_simple_content, parent, false)
                )
            4 ->
                MaerkeViewHolder(
                    inflater.inflate(LayoutRes.byline_maerke_content, parent, false)
                )
            else -> throw Exception("NO BYLINE AUTHOR CONTENT WITH ID: $viewType")
        }
    }

    override fun onBindViewHolder(holder: BaseBylineViewHolder, position: Int) {
        bindHolder(holder, position)
    }

    override fun onViewAttachedToWindow(holder: BaseBylineViewHolder) {
        attachHolder(holder)
    }

    override fun onViewDetachedFromWindow(holder: BaseBylineViewHolder) {
        detachHolder(holder)
    }

    /**
     * Runs the base callback first, then registers the holder with attach set so an attach-state
     * listener is notified.
     */
    fun attachHolder(holder: BaseBylineViewHolder) {
        super.onViewAttachedToWindow(holder)

        addAttachedHolder(holder, attach = true)
    }

    fun bindHolder(holder: BaseBylineViewHolder, position: Int) {
        holder.bind(contents[position])

        addAttachedHolder(holder)
    }

    fun detachHolder(holder: BaseBylineViewHolder) {
        removeAttachedHolder(holder)

        super.onViewDetachedFromWindow(holder)
    }

    /**
     * With attach set, a holder that also listens for attach state is told first; it is then added
     * only if no live referent has the same hash code.
     */
    fun addAttachedHolder(holder: BaseBylineViewHolder, attach: Boolean = false) {
        if (holder is View.OnAttachStateChangeListener && attach) {
            holder.onViewAttachedToWindow(holder.itemView)
        }

        val existingWeakHolder = attachedHolders.firstOrNull { weakHolder ->
            weakHolder.get().hashCode() == holder.hashCode()
        }

        if (existingWeakHolder == null) {
            attachedHolders += WeakReference(holder)
        }
    }

    /**
     * Removes the first entry whose referent has the same hash code; since adding avoids
     * duplicates, that takes the holder out entirely.
     */
    fun removeAttachedHolder(holder: BaseBylineViewHolder) {
        val existingWeakHolder = attachedHolders.firstOrNull { weakHolder ->
            weakHolder.get().hashCode() == holder.hashCode()
        }

        if (existingWeakHolder != null) {
            attachedHolders -= existingWeakHolder
        }
    }

    /**
     * Cleared references are skipped, and unbind is called on each holder still reachable.
     */
    fun unbindAttachedHolders() {
        attachedHolders
            .mapNotNull(WeakReference<BaseBylineViewHolder>::get)
            .forEach(BaseBylineViewHolder::unbind)
    }
}
