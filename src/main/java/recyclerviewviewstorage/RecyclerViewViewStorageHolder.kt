package recyclerviewviewstorage

/**
 * A holder whose row shows a stored view: it gets the view when it attaches and hands it back when
 * it detaches.
 */
interface RecyclerViewViewStorageHolder {
    fun setRecyclerViewViewStorageView(recyclerViewViewStorageViewInterface: AdContainer)

    /** Takes the view out of the row and passes it to putBack; does nothing when there is none. */
    fun removeRecyclerViewViewStorageView(position: Int, putBack: (AdContainer) -> Unit)
}
