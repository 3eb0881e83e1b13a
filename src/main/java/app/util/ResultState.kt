package app.util

/** Where loading a screen's content stands. */
enum class ResultState {
    LOADING,
    SUCCESSFUL,
    ERROR,
}
