package app.article.viewmodel

/**
 * Reading settings shared by the article's content holders: article text can be selected.
 */
class ArticleSettings private constructor() {

    fun isTextSelectable(): Boolean = true

    companion object {
        private val instance = ArticleSettings()

        fun getInstance(): ArticleSettings = instance
    }
}
