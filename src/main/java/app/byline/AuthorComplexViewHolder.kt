/*
 * Shows one author's full name and title in the complex byline layout, hiding either line when it
 * is blank.
 */
package app.byline

import android.view.View
import app.article.viewmodel.ArticleSettings
import app.util.clearSelection
import databinding.AuthorComplexBinding

class AuthorComplexViewHolder(view: View) : BaseBylineViewHolder(view) {
    private val binding = AuthorComplexBinding.bind(itemView)

    override fun bind(content: BylineContent) {
        // Throws ClassCastException for anything but AuthorContent; the adapter sends only view
        // type 1 here.
        content as AuthorContent

        binding.tvAuthorFullname.apply {
            val text = content.author.fullName?.trim()

            // A name of only spaces trims to empty and is hidden, so "  " gives GONE.
            if (text.isNullOrBlank()) {
                visibility = View.GONE
            } else {
                setTextIsSelectable(ArticleSettings.getInstance().isTextSelectable())
                visibility = View.VISIBLE
            }

            // Assigned even when hidden, so a recycled holder drops the previous author's text.
            this.text = text
        }

        binding.tvAuthorTitle.apply {
            val text = content.author.title?.trim()

            if (text.isNullOrBlank()) {
                visibility = View.GONE
            } else {
                setTextIsSelectable(ArticleSettings.getInstance().isTextSelectable())
                visibility = View.VISIBLE
            }

            this.text = text
        }
    }

    override fun unbind() {
        binding.tvAuthorFullname.clearSelection()
        binding.tvAuthorTitle.clearSelection()
    }
}
