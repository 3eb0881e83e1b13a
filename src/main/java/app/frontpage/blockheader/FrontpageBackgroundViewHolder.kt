/*
 * Paints a front-page block's background with the block's configured color, or with the theme's
 * colorPrimary when the block has no metadata or no color.
 */
package app.frontpage.blockheader

import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.core.content.res.ResourcesCompat
import databinding.FrontpageBlockHeaderBinding
import app.frontpage.model.BlockHeaderExtraSpace
import dk.jp.android.R.color as ColorResources
import app.util.SectionColors

class FrontpageBackgroundViewHolder(view: View) : BaseBlockViewHolder(view) {
    fun bind(blockHeaderExtraSpace: BlockHeaderExtraSpace) {
        // The binding is re-created on every bind rather than kept on the holder.
        val binding = FrontpageBlockHeaderBinding.bind(itemView)
        val backgroundView = binding.background

        val metadata = blockHeaderExtraSpace.metadata
        val frontpageBackgroundColor = metadata?.frontpageBackgroundColor
        // A missing metadata object also lands in the null branch, since the safe call yields
        // null.
        val color = when (frontpageBackgroundColor) {
            null -> ResourcesCompat.getColor(itemView.resources, ColorResources.colorPrimary, itemView.context.theme)
            else -> SectionColors.resolveColor(frontpageBackgroundColor, true)
        }
        backgroundView.background = ColorDrawable(color)
    }
}
