package dk.jp.android.features.articleList

internal fun ArticleListActivity.applyFlexibility(value: String?) {
    // Maps the update mode name to its numeric type; unknown names are ignored
    val flexibilityValue = value
        ?.lowercase()
        ?.let {
            when (it) {
                "flexible" -> 0
                "immediate" -> 1
                else -> null
            }
        }

    // Matching ignores case, so "IMMEDIATE" gives 1, while null leaves flexibility unchanged.
    flexibilityValue?.let { setFlexibility(it) }
}
