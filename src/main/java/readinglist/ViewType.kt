package readinglist

/** The rows of the reading-list screen: saved articles, then one footer. */
enum class ViewType {
    VIEW_ITEM,
    VIEW_LOADING,
    VIEW_NO_INTERNET_CONNECTION,
    VIEW_NO_MORE
}
