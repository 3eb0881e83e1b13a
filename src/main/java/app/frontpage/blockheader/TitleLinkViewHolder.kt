/*
 * Binds a title-only link row. The title comes from titleRes or title and is hidden when blank.
 * clickArea runs the header's onClick, or has its listener cleared when there is none, so a
 * recycled row stops reacting.
 */
package app.frontpage.blockheader

import android.view.View
import databinding.TitleLinkBinding
import app.frontpage.model.BlockHeader
import app.util.toVisibility

class TitleLinkViewHolder(view: View) : BaseBlockViewHolder(view) {
    fun bind(blockHeader: BlockHeader) {
        val binding = TitleLinkBinding.bind(itemView)
        // Set title
        val text = blockHeader.titleRes?.let { resource -> itemView.context.getString(resource) } ?: blockHeader.title
        val textView = binding.title
        val hasText = !text.isNullOrBlank()
        textView.visibility = hasText.toVisibility()
        textView.text = text

        // Set onClick
        blockHeader.onClick?.let { onClick ->
            binding.clickArea.setOnClickListener { onClick() }
        } ?: binding.clickArea.setOnClickListener(null)
    }
}
