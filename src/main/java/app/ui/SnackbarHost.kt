package app.ui

import android.view.View

/** A screen that snackbars attach to: the layout they show in and the view they sit above. */
interface SnackbarHost {
    fun layout(): View?
    fun anchorView(): View?
}
