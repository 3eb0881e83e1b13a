package readinglist

/** The change a reading-list request makes; the error sheets word their text by it. */
enum class ListOperation {
    CLEAR,
    ADD,
    REMOVE
}
