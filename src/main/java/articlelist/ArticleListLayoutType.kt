package articlelist

/**
 * The row kinds of the front page and section lists. The adapter uses the ordinal as the view type.
 */
enum class ArticleListLayoutType {
    BANNER_AD,
    BLOCK_HEADER_EXTRA_SPACE,
    BLOCK_HEADER_FRAPI_ZONE,
    LATEST_NEWS_BLOCK_HEADER,
    BLOCK_HEADER_SECTION,
    BLOCK_HEADER,
    DAILY_LIVE_CONTENT_ARTICLE,
    JOB_AD,
    LATEST_NEWS_FRAPI_ARTICLE,
    MOST_READ_FRAPI_ARTICLE,
    STANDARD_FRAPI_ARTICLE,
    TOP_FRAPI_ARTICLE,
}
