package dk.jp.android.features.articleList.stickyHeader

/**
 * A screen whose sticky list header can be rebuilt, for example after a row changed its height.
 */
interface Refreshable {
    fun resetStickyHeader()
}
