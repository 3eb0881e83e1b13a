// Stand-in for androidx.viewbinding.ViewBinding (the interface generated view bindings implement;
// its getRoot() is the root property here).
package androidx.viewbinding

import android.view.View

interface ViewBinding {
    val root: View
}
