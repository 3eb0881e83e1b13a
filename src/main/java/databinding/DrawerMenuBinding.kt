/*
 * Wraps the drawer menu, whose layout root is itself the NavigationView, so the binding holds that
 * one view. inflate creates it detached, attaches it on request, and then bind casts it.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.navigation.NavigationView
import dk.jp.android.R

/** The views of res/layout/drawer_menu.xml, whose root is the NavigationView. */
class DrawerMenuBinding private constructor(val root: NavigationView) {
    /**
     * navigation returns the same object as root; it is not a separate lookup.
     */
    val navigation: NavigationView get() = root

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DrawerMenuBinding {
            val root = inflater.inflate(R.layout.drawer_menu, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): DrawerMenuBinding = DrawerMenuBinding(rootView as NavigationView)
    }
}
