package app.util

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

interface ListDiffer {
    /**
     * Helper for dispatching diff updates to this adapter after a change from [old] to [new].
     * The [compare] argument decides whether two entries are the same item; their contents
     * are compared with equals.
     */
    fun RecyclerView.Adapter<*>.dispatchDiffUpdates(
            old: List<Any?>,
            new: List<Any?>,
            compare: (oldItem: Any?, newItem: Any?) -> Boolean
    ) {
        // Identity comes from compare and contents from equals. An item that keeps its identity
        // but changes its contents is dispatched as a change, not a removal plus an insertion.
        val diffCallback: DiffUtil.Callback = object : DiffUtil.Callback() {
            override fun getOldListSize(): Int {
                return old.size
            }

            override fun getNewListSize(): Int {
                return new.size
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return old[oldItemPosition] == new[newItemPosition]
            }

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return compare(
                        old[oldItemPosition],
                        new[newItemPosition]
                )
            }
        }

        // Runs on the calling thread. The old and new lists must not change while it runs. The
        // adapter should already be backed by the new list when updates are dispatched.
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        diffResult.dispatchUpdatesTo(this)
    }
}
