package app.articles

/** The version of a cached article, sent back to the backend with the article's id. */
class ArticleIdValue(private val version: String) {
    fun value(): String = version
}
