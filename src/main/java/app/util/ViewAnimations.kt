/*
 * Fades a view fully in or out, 200 ms by default.
 */
package app.util

import android.view.View

fun View.fadeIn(duration: Long = 200) {
    animate().alpha(1f).setDuration(duration).start()
}

fun View.fadeOut(duration: Long = 200) {
    animate().alpha(0f).setDuration(duration).start()
}
