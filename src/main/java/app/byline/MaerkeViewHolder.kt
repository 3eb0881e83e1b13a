/*
 * Shows a single text line for either a maerke or an alternative byline, sharing one layout.
 */
package app.byline

import android.view.View
import app.article.viewmodel.ArticleSettings
import app.util.clearSelection
import databinding.MaerkeBinding

class MaerkeViewHolder(view: View) : BaseBylineViewHolder(view) {
    private val binding = MaerkeBinding.bind(itemView)

    override fun bind(content: BylineContent) {
        // Any other content type yields null and returns before touching the view.
        val maerke = when (content) {
            is MaerkeContent   -> content.maerke
            is AlternativeBylineContent -> content.alternativeByline
            else               -> null
        } ?: return
        binding.tvMaerke.apply {
            visibility = View.VISIBLE
            text = maerke
            // Selectability follows the article setting read at bind time.
            setTextIsSelectable(ArticleSettings.getInstance().isTextSelectable())
        }
    }

    override fun unbind() {
        binding.tvMaerke.clearSelection()
    }
}
