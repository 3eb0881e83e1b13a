package app.menu

import dk.jp.android.entities.capi.menu.Menu

/** Told each time the repository stores a new menu. */
fun interface MenuChangedListener {
    fun onMenuChanged(menu: Menu?)
}
