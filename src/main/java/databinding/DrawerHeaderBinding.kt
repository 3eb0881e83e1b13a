/*
 * Collects the drawer header's login, register and debug buttons, the user name, the divider and
 * the IP-access text from a view that is already inflated. It keeps no root and does not implement
 * ViewBinding, so callers hold the header view themselves.
 */
package databinding

import android.view.View
import android.widget.Button
import android.widget.TextView
import dk.jp.android.R

/** The views of res/layout/drawer_header.xml. */
class DrawerHeaderBinding private constructor(
    val loginButton: Button,
    val registerButton: Button,
    val debugButton: Button,
    val userName: TextView,
    val divider: View,
    val ipAccess: TextView,
) {
    /**
     * bind does no cast, so rootView may be any view that contains all six ids.
     */
    companion object {
        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): DrawerHeaderBinding = DrawerHeaderBinding(
            rootView.findViewById(R.id.login_button),
            rootView.findViewById(R.id.register_button),
            rootView.findViewById(R.id.debug_button),
            rootView.findViewById(R.id.user_name),
            rootView.findViewById(R.id.divider),
            rootView.findViewById(R.id.ip_access),
        )
    }
}
