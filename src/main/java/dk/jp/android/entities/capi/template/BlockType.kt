package dk.jp.android.entities.capi.template

/**
 * Block types the list builder knows; anything else is UNKNOWN.
 */
enum class BlockType {
    ARTICLE_LIST,
    BANNER,
    TRACKING_INFO,
    RECOMMENDATION_LIST,
    JOB_AD_LIST,
    UNKNOWN;

    companion object {
        /**
         * Camel case, snake case and kebab case all match, so "articleList", "article_list" and
         * "ARTICLE-LIST" give ARTICLE_LIST. Null or unmatched types give UNKNOWN.
         */
        fun fromType(type: String?): BlockType {
            val name = type?.trim()
                ?.replace(Regex("([a-z0-9])([A-Z])"), "$1_$2")
                ?.replace('-', '_')
                ?.uppercase()
                ?: return UNKNOWN
            return entries.firstOrNull { it.name == name } ?: UNKNOWN
        }
    }
}
