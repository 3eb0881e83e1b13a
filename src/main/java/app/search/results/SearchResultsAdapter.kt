/*
 * Shows the search hits in one row type. setResults swaps in the whole list and rebinds all rows,
 * and refresh rebinds without new data.
 */
package app.search.results

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.frontpage.articlelist.ArticleViewHolder
import articlelist.ArticleListLayoutType
import dk.jp.android.R
import dk.jp.android.entities.frapi.frontpage.article.FRAPIArticle

/** The search hits as standard article rows; a tap opens the article. */
class SearchResultsAdapter : RecyclerView.Adapter<ArticleViewHolder>() {

    private var results: List<FRAPIArticle> = emptyList()

    /**
     * Keeps the given list itself and calls notifyDataSetChanged, since no diff against the old
     * list is made.
     */
    fun setResults(list: List<FRAPIArticle>) {
        results = list
        notifyDataSetChanged()
    }

    /** Rebinds the rows, so articles read meanwhile show as read. */
    fun refresh() = notifyDataSetChanged()

    override fun getItemCount(): Int = results.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticleViewHolder =
        ArticleViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.article_list_row_new_frapi_standard, parent, false)
        )

    override fun onBindViewHolder(holder: ArticleViewHolder, position: Int) {
        val article = results[position]
        // Every row uses the standard layout type for both text and image binding, matching the
        // single layout inflated in onCreateViewHolder.
        holder.bind(article, ArticleListLayoutType.STANDARD_FRAPI_ARTICLE)
        holder.bindImage(article, ArticleListLayoutType.STANDARD_FRAPI_ARTICLE)
    }
}
