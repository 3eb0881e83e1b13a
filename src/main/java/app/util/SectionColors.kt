package app.util

import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import androidx.core.content.ContextCompat
import dk.jp.android.R
import dk.jp.android.app.JpApplication

/**
 * Resolves colors for UI elements based on the section color configuration.
 */
class SectionColors {

    companion object {

        /**
         * Returns the parsed [sectionColor] when section colors are enabled, otherwise the
         * theme's primary color.
         *
         * @param useSectionColor If true, attempts to use the provided per-section color even when
         * the `use_section_colors` resource is off.
         */
        fun resolveColor(sectionColor: String?, useSectionColor: Boolean = false): Int {
            val context = JpApplication.context
            // Either this resource flag or a true useSectionColor enables the per-section
            // override.
            val useResourceConfig = context.resources.getBoolean(R.bool.use_section_colors)

            // Default to colorPrimary
            var result = ContextCompat.getColor(context, R.color.colorPrimary)

            // Override with section color if appropriate and valid
            if ((useSectionColor || useResourceConfig) && sectionColor != null) {
                // A null or unparseable section color leaves colorPrimary in place instead of
                // failing.
                val parsedColor = parseColorOrNull(sectionColor)
                if (parsedColor != null) {
                    result = parsedColor
                }
            }

            return result
        }

        /** The colour a hex string such as "003366" names; null when it is missing or no colour. */
        fun colorFromHex(hex: String?): Int? = hex?.let { parseColorOrNull(it) }

        fun tintDivider(resources: Resources, divider: View, color: Int) {
            val useResourceConfig = resources.getBoolean(R.bool.use_section_colors)
            // Unlike resolveColor, there is no per-call override here. Dividers keep their own
            // background when the flag is off, and SRC mode replaces it with the color.
            if (useResourceConfig) {
                // A divider is a view with a background; we tint that background.
                divider.background.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC)
                divider.requestLayout()
            }
        }
    }
}
