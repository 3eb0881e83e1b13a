/*
 * Binds a clickable zone header. Background and title colors come from the block's metadata, with
 * theme colors as fallbacks. The title comes from a string resource or from plain text, and it is
 * hidden when blank.
 */
package app.frontpage.blockheader

import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.core.content.res.ResourcesCompat
import databinding.ZoneHeaderBinding
import app.frontpage.model.BlockHeader
import dk.jp.android.R.color as ColorResources
import app.util.SectionColors
import app.util.toVisibility

class LinkedZoneHeaderViewHolder(view: View) : BaseBlockViewHolder(view) {
    fun bind(blockHeader: BlockHeader) {
        val binding = ZoneHeaderBinding.bind(itemView)
        val backgroundView = binding.background
        val metadata = blockHeader.metadata
        val headerColor = metadata?.headerColor
        val color = when (headerColor) {
            null -> ResourcesCompat.getColor(itemView.resources, ColorResources.colorPrimary, itemView.context.theme)
            else -> SectionColors.resolveColor(headerColor, true)
        }
        backgroundView.background = ColorDrawable(color)

        // titleRes wins over title: with both set, the resource string is shown and title is
        // ignored.
        val text = blockHeader.titleRes?.let { res -> itemView.context.getString(res) } ?: blockHeader.title
        val textView = binding.title
        val hasText = !text.isNullOrBlank()

        // The text is assigned even when hidden, so a recycled holder never keeps an earlier
        // title.
        textView.visibility = hasText.toVisibility()
        textView.text = text

        val headerFontColor = blockHeader.metadata?.headerFontColor
        val fontColor = when (headerFontColor) {
            // Without a configured font color, the title falls back to colorPrimaryDark, not the
            // background's colorPrimary.
            null -> ResourcesCompat.getColor(itemView.resources, ColorResources.colorPrimaryDark, itemView.context.theme)
            else -> SectionColors.resolveColor(headerFontColor, true)
        }
        textView.setTextColor(fontColor)

        // The whole header background is the click target; a recycled header's listener is removed
        // when onClick is null.
        blockHeader.onClick?.let { onClick ->
            backgroundView.setOnClickListener { onClick() }
        } ?: backgroundView.setOnClickListener(null)
    }
}
