package app.search.results

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A list footer whose attachment asks the adapter for the next page. */
class LoadingMoreViewHolder(view: View) : RecyclerView.ViewHolder(view)
