/*
 * Base for byline holders; the adapter calls bind with an entry and unbind on demand.
 */
package app.byline

import android.view.View
import androidx.recyclerview.widget.RecyclerView

sealed class BaseBylineViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun bind(content: BylineContent)

    abstract fun unbind()
}
