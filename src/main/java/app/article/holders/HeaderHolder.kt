/*
 * Fills the article header row from an ArticleTitleItem: the styled title, the teaser and a
 * publication line built from the item's time, update info and locked flag. Each text view is
 * hidden when it has nothing to show. The title and teaser follow the shared selectable setting,
 * and unbind clears any selection left over before the row is reused.
 */
package app.article.holders

import android.view.View
import app.article.viewmodel.ArticleSettings
import app.content.items.ArticleTitleItem
import app.content.items.ContentInterface
import app.databinding.HeaderBinding
import app.util.buildPublicationInfo
import app.util.clearSelection
import app.util.toVisibility

/**
 * The article's title (with its kicker when styled), teaser and publication line: time, locked
 * marker and update info.
 */
class HeaderHolder(view: View) : ArticleContentHolder(view) {

    private val binding = HeaderBinding.bind(itemView)

    override fun bindContent(content: ContentInterface) {
        // The cast throws ClassCastException if the adapter gives this holder any other item type.
        val item = content as ArticleTitleItem
        val selectable = ArticleSettings.getInstance().isTextSelectable()

        binding.tvTitle.text = item.styledTitle
        binding.tvTitle.visibility = (item.styledTitle != null).toVisibility()
        binding.tvTitle.setTextIsSelectable(selectable)

        binding.tvTeaser.text = item.teaser
        binding.tvTeaser.visibility = (!item.teaser.isNullOrBlank()).toVisibility()
        binding.tvTeaser.setTextIsSelectable(selectable)

        val publicationInfo = itemView.buildPublicationInfo(item.publishedTime, item.updateInfo, item.locked)
        binding.tvPublicationInfo.text = publicationInfo
        // buildPublicationInfo can return null, and then the whole line is hidden rather than left
        // empty.
        binding.tvPublicationInfo.visibility = (publicationInfo != null).toVisibility()
    }

    override fun unbind() {
        binding.tvTitle.clearSelection()
        binding.tvTeaser.clearSelection()
    }
}
