/*
 * Common supertype for the front-page block view holders in this package.
 */
package app.frontpage.blockheader

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseBlockViewHolder(view: View) : RecyclerView.ViewHolder(view)
