package app.article.holders

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import app.article.viewmodel.ArticleContentAdapter
import app.content.items.ContentInterface
import app.content.items.FactBoxContentItem
import app.databinding.FactBinding
import app.util.toVisibility

/**
 * A fact box: its header, and its content in a nested list that a tap on the header folds or
 * unfolds. The adapter keeps which boxes were folded by the reader.
 */
class FactHolder(view: View) : ArticleContentHolder(view) {

    private val binding = FactBinding.bind(itemView)

    private var expanded = true

    init {
        binding.factList.layoutManager = LinearLayoutManager(itemView.context)
        binding.factList.adapter = ArticleContentAdapter()
        binding.tvHeader.setOnClickListener {
            expanded = !expanded
            refresh()
        }
    }

    override fun bindContent(content: ContentInterface) {
        val item = content as FactBoxContentItem
        // A box shows unfolded unless the backend marks it folded or the reader folded it.
        if (!item.isExpanded) expanded = false
        binding.tvHeader.text = item.header
        binding.tvHeader.visibility = (!item.header.isNullOrBlank()).toVisibility()
        (binding.factList.adapter as ArticleContentAdapter)
            .updateContent(itemView.context, item.factBody.filterIsInstance<ContentInterface>())
    }

    fun setExpanded(isExpanded: Boolean) {
        expanded = isExpanded
    }

    fun isExpanded(): Boolean = expanded

    /** Shows the content when unfolded. */
    fun refresh() {
        binding.factList.visibility = expanded.toVisibility()
    }

    override fun unbind() {
        (binding.factList.adapter as? ArticleContentAdapter)?.pauseHolders()
    }
}
