package readinglist

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** The footer shown when the last page has been loaded; the adapter wires its clear button. */
class NoMoreViewHolder(view: View) : RecyclerView.ViewHolder(view)
