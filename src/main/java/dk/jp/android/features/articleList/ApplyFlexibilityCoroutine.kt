package dk.jp.android.features.articleList

import com.google.android.play.core.install.model.AppUpdateType

internal fun ArticleListActivity.applyFlexibility(value: String?) {
    // Maps the update mode name to its numeric type; unknown names are ignored
    val flexibilityValue = value
        ?.lowercase()
        ?.let {
            when (it) {
                "flexible" -> AppUpdateType.FLEXIBLE
                "immediate" -> AppUpdateType.IMMEDIATE
                else -> null
            }
        }

    // Matching ignores case, so "IMMEDIATE" gives 1, while null leaves flexibility unchanged.
    flexibilityValue?.let { setFlexibility(it) }
}
