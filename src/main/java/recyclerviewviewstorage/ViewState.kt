package recyclerviewviewstorage

/**
 * The state a ContentView shows its container in, such as the load state of an ad.
 */
interface ViewState
