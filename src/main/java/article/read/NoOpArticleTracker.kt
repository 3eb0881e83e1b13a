/*
 * Ignores every mark and reports every article as unread.
 */
package article.read

class NoOpArticleTracker : ReadArticleTracker {
    override fun markArticleRead(articleId: String) {
        // Intentionally blank.
    }

    override fun isArticleRead(articleId: String): Boolean = false
}
