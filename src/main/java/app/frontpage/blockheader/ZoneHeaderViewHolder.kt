/*
 * Binds a zone header with a divider under its title. Background and text colors come from block
 * metadata, falling back to colorPrimary and colorPrimaryDark. Only the plain title is used, and
 * no click listener is set.
 */
package app.frontpage.blockheader

import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.core.content.res.ResourcesCompat
import databinding.ZoneHeaderWithDescriptionBinding
import app.frontpage.model.BlockHeader
import dk.jp.android.R.color as ColorResources
import app.util.SectionColors
import app.util.toVisibility

class ZoneHeaderViewHolder(view: View) : BaseBlockViewHolder(view) {
    fun bind(blockHeader: BlockHeader) {
        val binding = ZoneHeaderWithDescriptionBinding.bind(itemView)
        val backgroundView = binding.background
        val metadata = blockHeader.metadata
        val headerColor = metadata?.headerColor
        val color = when (headerColor) {
            null -> ResourcesCompat.getColor(itemView.resources, ColorResources.colorPrimary, itemView.context.theme)
            else -> SectionColors.resolveColor(headerColor, true)
        }
        backgroundView.background = ColorDrawable(color)

        // titleRes is not consulted here, so a header given only a resource title shows neither
        // text nor divider.
        val text = blockHeader.title
        val headerFontColor = blockHeader.metadata?.headerFontColor
        val fontColor = when (headerFontColor) {
            null -> ResourcesCompat.getColor(itemView.resources, ColorResources.colorPrimaryDark, itemView.context.theme)
            else -> SectionColors.resolveColor(headerFontColor, true)
        }
        val hasText = !text.isNullOrBlank()
        val visibility = hasText.toVisibility()

        val textView = binding.title
        textView.visibility = visibility
        textView.text = text
        textView.setTextColor(fontColor)

        // The divider shares the title's visibility and font color, so it appears only under a
        // non-blank title, in the same color as the text.
        val divider = binding.divider
        divider.visibility = visibility
        divider.setBackgroundColor(fontColor)
    }
}
