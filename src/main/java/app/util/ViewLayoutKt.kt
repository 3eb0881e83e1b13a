package app.util

import android.view.View

/**
 * Adds a layout change listener to the view.
 *
 * The listener is called on every layout change and is removed once [onLayout] returns true.
 *
 * @param onLayout a callback to be invoked when the layout bounds of a view change due to layout processing
 */
inline fun View.doOnNextLayout(crossinline onLayout: (view: View) -> Boolean) {
    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            view: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int,
        ) {
            // Returning false keeps the listener attached for later layouts; only a true result
            // removes it, so a callback that never returns true stays registered.
            if (onLayout(view)) {
                view.removeOnLayoutChangeListener(this)
            }
        }
    })
}
