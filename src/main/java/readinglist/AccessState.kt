package readinglist

/**
 * The outcome of a reading-list request: a change made, a membership or emptiness answer, or why
 * nothing happened.
 */
enum class AccessState {
    ADDED,
    REMOVED,
    CLEARED,
    IS_IN_READING_LIST,
    IS_NOT_IN_READING_LIST,
    IS_EMPTY,
    IS_NOT_EMPTY,
    UNAUTHORIZED,
    MISSING_INTERNET_CONNECTION,
    FAILED
}
