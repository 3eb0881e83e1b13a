/*
 * Wraps a reading-list row as its FrameLayout root alone; the article row inside it is not bound
 * here. inflate creates it detached, adds it to parent if asked, and bind casts the root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/** The views of res/layout/reading_list_item.xml: a reading-list row holding a standard article row. */
class ReadingListItemBinding private constructor(
    override val root: FrameLayout,
) : ViewBinding {

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ReadingListItemBinding {
            val root = inflater.inflate(R.layout.reading_list_item, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * With no child lookups, bind fails only if rootView is not a FrameLayout.
         */
        @JvmStatic
        fun bind(rootView: View): ReadingListItemBinding = ReadingListItemBinding(
            rootView as FrameLayout,
        )
    }
}
