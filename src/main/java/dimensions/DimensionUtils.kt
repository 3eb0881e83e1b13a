package dimensions

import kotlin.math.roundToInt

object DimensionUtils {
    /** A pixel size as read from resources, rounded to whole pixels. */
    fun toIntPx(pixels: Float): Int = pixels.roundToInt()
}
