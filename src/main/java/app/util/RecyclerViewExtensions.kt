package app.util

import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope

/**
 * The scope comes from the item view's context, so all holders sharing that context share it.
 */
val RecyclerView.ViewHolder.coroutineScope: CoroutineScope
get() = getLifecycleScope(itemView.context)

/**
 * The holder's position, or null when it is [RecyclerView.NO_POSITION].
 */
val RecyclerView.ViewHolder.adapterPositionOrNull: Int?
get() = if (bindingAdapterPosition != RecyclerView.NO_POSITION) bindingAdapterPosition else null
