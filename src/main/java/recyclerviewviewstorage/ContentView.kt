package recyclerviewviewstorage

/**
 * The frame of a list row that holds a stored AdContainer.
 */
interface ContentView {
    /** Shows the content in the given state. */
    fun bind(content: BannerContent?, viewState: ViewState)

    /** The container reports a new state for its content; the frame shows it. */
    fun updateState(content: BannerContent?, viewState: ViewState) = bind(content, viewState)

    fun setRecyclerViewViewStorageView(recyclerViewViewStorageViewInterface: AdContainer)

    /** The container now in the frame, or null. */
    fun getRecyclerViewViewStorageViewInterface(): AdContainer?
}
