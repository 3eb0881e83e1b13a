package app.util

import android.view.View

object BooleanUtils {
    /** VISIBLE for true, GONE for false. */
    fun toVisibility(value: Boolean): Int = if (value) View.VISIBLE else View.GONE
}
