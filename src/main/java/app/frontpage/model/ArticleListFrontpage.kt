package app.frontpage.model

/**
 * A built list ready to show. The map is keyed by position, 0 to size - 1. sectionTheme is the
 * colour the activity themes the section with; sectionId is the id page views are sent with.
 */
data class ArticleListFrontpage(
    val articleListContentMap: Map<Int, ArticleListEntry>,
    val sectionId: Int?,
    val sectionTheme: Int,
    val title: String?,
) {
    /**
     * Changes whenever the rows or the section change, so a page view is sent for new content.
     */
    val trackedHash: Int
        get() = hashCode()
}
