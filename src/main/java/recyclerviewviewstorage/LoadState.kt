package recyclerviewviewstorage

/**
 * The load state of an ad container, shown by its ContentView.
 */
enum class LoadState : ViewState {
    /** Nothing requested yet. */
    UNINITIATED,

    /** An ad is shown. */
    SHOW,

    /** The ad was closed; the next refresh loads again. */
    HIDE,

    /** Loading failed. */
    ERROR,

    /** No ad is requested for this slot. */
    DISABLED,
}
