package article.read

/**
 * The read-article history: which articles the user has opened, so teasers can be greyed.
 */
interface ReadArticleTracker {
    fun markArticleRead(articleId: String)

    fun isArticleRead(articleId: String): Boolean
}
