package app.util

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/** Shows the pull-to-refresh spinner, as when a refresh starts without a pull. */
fun SwipeRefreshLayout.setRefreshing() {
    isRefreshing = true
}

/** Hides the pull-to-refresh spinner. */
fun SwipeRefreshLayout.stopRefreshing() {
    isRefreshing = false
}
