/*
 * Shows a list of podcast episode items in a RecyclerView and keeps the playback progress shown on
 * screen up to date. Assigning podcastListContent passes the old and new lists to
 * dispatchDiffUpdates. onViewAttachedToWindow and onViewDetachedFromWindow keep a weak list of the
 * holders currently on screen, and updateProgress sends a progress value to every holder in that
 * list that has not been collected.
 */
package ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.content.items.DeferredPodcastEpisodeContentItem
import app.article.holders.PodcastListItemHolder
import app.util.findArticleListActivity
import java.lang.ref.WeakReference
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import app.util.ListDiffer
import dk.jp.android.R

class PodcastContentAdapter : RecyclerView.Adapter<PodcastListItemHolder>(), ListDiffer{

    /**
     * Runs after every assignment to podcastListContent, including an assignment of an equal list,
     * and compares items by equals.
     */
    private inner class ContentProperty(initialValue: List<DeferredPodcastEpisodeContentItem>) :
            ObservableProperty<List<DeferredPodcastEpisodeContentItem>>(initialValue) {
        override fun afterChange(property: KProperty<*>,
                                 oldValue: List<DeferredPodcastEpisodeContentItem>, newValue: List<DeferredPodcastEpisodeContentItem>) {
            this@PodcastContentAdapter.dispatchDiffUpdates(old = oldValue, new = newValue,
                compare = { o, n -> o == n })
        }
    }

    /**
     * Holds holders between attach and detach, weakly so that holders the RecyclerView drops are
     * not kept reachable from here; updateProgress skips any entry whose holder has been
     * collected.
     */
    private val holders = arrayListOf<WeakReference<PodcastListItemHolder>>()
    private val contentProperty = ContentProperty(listOf())
    var podcastListContent : List<DeferredPodcastEpisodeContentItem> by contentProperty

    override fun getItemCount(): Int {
        return podcastListContent.count()
    }

    override fun onBindViewHolder(holder:PodcastListItemHolder, position: Int) {
        val podcast = podcastListContent[position]
        holder.bindContent(podcast)
    }

    override fun onViewAttachedToWindow(holder: PodcastListItemHolder) {
        // A holder that is attached again may have missed earlier updateProgress calls, so it
        // reads the current position from the activity's playback state; if no activity or state
        // is found, the holder keeps whatever it already shows.
        findArticleListActivity(holder.itemView.context)?.getPlaybackState()?.let{
            holder.updatePosition(it.state)
        }
        // weak references compare by identity, so look up the holder itself
        if (holders.none { it.get() === holder }) {
            holders.add(element = WeakReference(holder))
        }
        super.onViewAttachedToWindow(holder)
    }

    override fun onViewDetachedFromWindow(holder: PodcastListItemHolder) {
        // Removes every entry that points at this holder; entries whose holder was collected stay
        // in the list until it is cleared elsewhere.
        holders.removeAll { it.get() === holder }
        super.onViewDetachedFromWindow(holder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PodcastListItemHolder {
        val view = LayoutInflater.from(parent.context).inflate(
                R.layout.article_content_podcast_list_item,
                parent,
                false
        )
        return PodcastListItemHolder(view)
    }

    /**
     * Reaches only attached holders; a detached holder gets the current position again when it is
     * next attached.
     */
    fun updateProgress(newProgress : Int) {
        for (w in holders) {
            w.get()?.updatePosition(newProgress)
        }
    }
}
