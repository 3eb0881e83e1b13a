package app.article.holders

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import app.byline.AlternativeBylineContent
import app.byline.AuthorContent
import app.byline.AuthorListContent
import app.byline.BylineAdapter
import app.byline.BylineContent
import app.byline.MaerkeContent
import app.content.items.ArticleHeaderItem
import app.content.items.ContentInterface
import app.databinding.ItemAuthorsBinding
import app.image.loadPartnerLogo
import dk.jp.android.BuildFlags

/**
 * Shows the first available byline source in this order: maerke, then the byline string, then
 * authors. Authors count only if at least one has a non-blank name.
 */
class AuthorsViewHolder(view: View) : ArticleContentHolder(view) {

    private val binding = ItemAuthorsBinding.bind(itemView)

    override fun bindContent(content: ContentInterface) {
        val headerContent = content as ArticleHeaderItem
        var isRendered = false
        val isAuthorListFlagEnabled = BuildFlags.isAuthorListEnabled

        // Always show container. If nothing is rendered, it is hidden again below.
        binding.container.visibility = View.VISIBLE

        // A new adapter is set on every bind, so the cast below finds it.
        binding.recyclerView.layoutManager = LinearLayoutManager(itemView.context)
        binding.recyclerView.adapter = BylineAdapter()

        val authorList = mutableListOf<BylineContent>()
        binding.recyclerView.visibility = View.VISIBLE

        val maerke = headerContent.maerke
        if (maerke != null) {
            authorList.add(MaerkeContent(maerke))
            isRendered = true
        } else {
            val byline = headerContent.byline
            if (byline != null) {
                authorList.add(AlternativeBylineContent(byline))
                isRendered = true
            } else {
                // Authors are shown only if at least one has a name
                val authors = headerContent.authors
                if (authors != null && authors.any { !it.fullName.isNullOrBlank() }) {
                    // With the flag off, all authors go into one list item. With it on, each
                    // author gets its own item, including authors without a name.
                    if (!isAuthorListFlagEnabled) {
                        authorList.add(AuthorListContent(authors))
                    } else {
                        authors.forEach { author -> authorList.add(AuthorContent(author)) }
                    }
                    isRendered = true
                }
            }
        }

        if (isRendered) {
            if (!isAuthorListFlagEnabled) {
                // The partner logo is loaded only when the flag is off.
                binding.imgCrossPublishedByline.loadPartnerLogo(
                    headerContent.imageUrl
                )
            }
            val adapter = binding.recyclerView.adapter as? BylineAdapter
            if (adapter != null) {
                adapter.contents = authorList
                adapter.notifyDataSetChanged()
                // Returning here skips the hiding below.
                return // Fully rendered
            }
        }

        // Nothing to show: hide the byline section
        binding.placeholder.visibility = View.GONE
        binding.recyclerView.visibility = View.GONE
        binding.divider.visibility = View.GONE
        binding.container.visibility = View.GONE
    }

    override fun unbind() {
        (binding.recyclerView.adapter as? BylineAdapter)?.unbindAttachedHolders()
    }

}
