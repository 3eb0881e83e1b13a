package article.read

import android.content.SharedPreferences
import dk.jp.android.BuildFlags
import app.util.getDefaultPreferences
import dk.jp.android.app.JpApplication

/**
 * Stores which articles have already been read.
 */
class ReadArticleStore : ReadArticleTracker {
    init {
        loadReadArticles()
    }

    /**
     * When the flag is off nothing is stored, and isArticleRead always answers false.
     */
    override fun markArticleRead(articleId: String) {
        if (BuildFlags.readArticlesEnabled) {
            // A copy is edited because the set from getStringSet must not be modified.
            var articlesRead: MutableSet<String> = loadReadArticles().toMutableSet()
            articlesRead.add(articleId)

            val listSize = articlesRead.size
            // Once the set reaches 1000 ids it is cut to listSize - 900 entries, so 1000 ids leave
            // 100. The set has no order, so which earlier ids stay is arbitrary; the id just read
            // is always kept.
            if (listSize - 1000 >= 0) {
                articlesRead = (articlesRead - articleId).toList().takeLast(listSize - 901).toMutableSet()
                articlesRead.add(articleId)
            }

            // commit() writes synchronously and blocks the calling thread.
            getPreferences().edit()
                .putStringSet("articles_read_list", articlesRead)
                .commit()
        }
    }

    override fun isArticleRead(articleId: String): Boolean {
        if (BuildFlags.readArticlesEnabled) {
            val preferences = getPreferences()
            val articlesRead = preferences.getStringSet("articles_read_list", null)
            if (articlesRead != null && articlesRead.contains(articleId)) return true
        }
        return false
    }

    fun loadReadArticles(): Set<String> {
        return getPreferences().getStringSet("articles_read_list", emptySet()) ?: emptySet()
    }

    fun getPreferences(): SharedPreferences {
        return getDefaultPreferences(JpApplication.context)
    }

}
