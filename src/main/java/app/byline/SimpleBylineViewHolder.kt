/*
 * Joins the names of several authors into one byline text, skipping names that are missing or
 * blank. A build flag picks the form: either one name per line with no prefix, or a
 * comma-separated list led by a localized prefix.
 */
package app.byline

import android.view.View
import app.article.viewmodel.ArticleSettings
import app.util.clearSelection
import app.util.nonBlankOrNull
import dk.jp.android.entities.capi.article.publishData.Author
import dk.jp.android.R.string as AppStringResources
import dk.jp.android.BuildFlags
import databinding.SimpleBylineBinding

class SimpleBylineViewHolder(view: View) : BaseBylineViewHolder(view) {
    private val binding = SimpleBylineBinding.bind(itemView)

    override fun bind(content: BylineContent) {
        content as AuthorListContent

        // With the names "Ann", " " and "Bo", compact gives "Ann\nBo"; otherwise the result is the
        // prefix string, a space, then "Ann, Bo".
        val compact = BuildFlags.compactByline

        // The view is left untouched when the joined text is blank.
        val byline = content.authors
            .asSequence()
            .mapNotNull(::getAuthorName)
            .joinToString(
                separator = if (compact) "\n" else ", ",
                prefix =  if (compact) "" else itemView.context.getString(
                    AppStringResources.byline_prefix
                ) + " "
            )
            .nonBlankOrNull()
            ?: return

        binding.tvBylineSimple.apply {
            visibility = View.VISIBLE
            text = byline
            setTextIsSelectable(ArticleSettings.getInstance().isTextSelectable())
        }
    }

    override fun unbind() {
        binding.tvBylineSimple.clearSelection()
    }

    /**
     * Trimmed so stray spaces don't end up around separators; null for a missing or blank name,
     * which is left out.
     */
    private fun getAuthorName(author: Author): String? =
        author.fullName?.trim()?.nonBlankOrNull()
}
