/*
 * Lists related articles as tappable title rows and greys out titles of articles already read.
 * Rows are inflated once per holder. Titles not yet read are remembered by article url through
 * weak references, so getTrackedUrls can report them and onArticleRead can grey them later. A tap
 * opens the article in the app when its desktop link points at the configured host, and opens the
 * link externally otherwise.
 */
package app.article.holders

import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import article.read.ReadArticleTrackerHolder
import app.content.items.ContentInterface
import app.content.items.ItemListContentItem
import app.databinding.RelatedArticleRowBinding
import app.databinding.RelatedArticlesBinding
import dk.jp.android.R.string as AppStringResources
import dk.jp.android.R.layout as LayoutRes
import app.util.nonBlankOrNull
import app.util.openArticleById
import app.util.openUriIfOnline
import dk.jp.android.entities.capi.article.ArticleLight
import java.lang.ref.WeakReference

class RelatedArticleHolder(view: View) : ArticleContentHolder(view) {

    private val readTracker = ReadArticleTrackerHolder(itemView.context.applicationContext)
        .tracker

    /**
     * Maps an article url to its title view, held weakly so a discarded row's view can be
     * collected. A url that appears twice keeps only the last row's view.
     */
    private val relatedTitleViews = mutableMapOf<String, WeakReference<TextView>>()

    override fun bindContent(content: ContentInterface) {
        setIsRecyclable(false)
        val binding = RelatedArticlesBinding.bind(itemView)
        (content as ItemListContentItem).items?.filterIsInstance<ArticleLight>()?.let {
            // Rows are built only while the container is empty, so repeated binds do not add
            // duplicate rows.
            if (binding.container.childCount == 0) {
                it.forEach { relatedArticle ->
                    val rowView = LayoutInflater.from(itemView.context)
                        .inflate(LayoutRes.article_content_related_row, binding.container, false)
                    val rowBinding = RelatedArticleRowBinding.bind(rowView)
                    rowBinding.tvTitle.text = relatedArticle.title
                    rowBinding.lockIcon.visibility = relatedArticle.lockedArticleVisibilityOnLists()
                    rowView.setOnClickListener { v ->
                        onRelatedClick(relatedArticle, v)
                    }
                    binding.container.addView(rowView)
                    val articleId = relatedArticle.url
                    if (readTracker.isArticleRead(articleId)) {
                        markAsRead(rowBinding.tvTitle)
                        // Removing the url keeps read articles out of getTrackedUrls.
                        relatedTitleViews.remove(articleId)?.get()
                    } else {
                        relatedTitleViews[articleId] = WeakReference(rowBinding.tvTitle)
                    }
                }
            }
        }
    }

    internal fun getTrackedUrls(): Set<String> {
        return relatedTitleViews.keys
    }

    private fun markAsRead(view: TextView) {
        view.setTextColor(Color.GRAY)
    }

    private fun onRelatedClick(relatedArticle: ArticleLight, view: View) {
        relatedArticle.desktopUrl.nonBlankOrNull()?.also { url ->
            try {
                val desktoplinkHost = view.context.getString(AppStringResources.desktoplink_host)
                val uriHost = Uri.parse(url).host
                // The host is compared by suffix, ignoring case. Any parse or lookup error leaves
                // the tap without effect.
                if (uriHost != null && uriHost.endsWith(desktoplinkHost, true)) {
                    openArticleById(relatedArticle.url)
                } else {
                    openUriIfOnline(view.context, url)
                }
            } catch (ex: Exception) {
                // let it be no-op
            }
        }
    }

    private fun openArticleById(url: String) {
        openArticleById(itemView.context, url)
    }

    /**
     * Greys the title once and stops tracking it; an unknown url or a collected view does nothing.
     */
    internal fun onArticleRead(articleId: String) {
        relatedTitleViews.remove(articleId)?.get()?.also {
            markAsRead(it)
        }
    }
}
