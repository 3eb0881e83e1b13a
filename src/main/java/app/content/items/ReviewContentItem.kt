/*
 * Holds a review box's rating type, title, teaser, rating and sections for view type 5.
 */
package app.content.items

import dk.jp.android.entities.capi.article.ReviewBoxItem

class ReviewContentItem(
        val ratingType: String?,
        val title: String?,
        val teaser: String?,
        val rating: String?,
        val sections: List<*>?
) : ContentInterface {

    override val type = 5

    companion object {
        /**
         * The fields come from the item and are all null when it is null. The sections are passed
         * in separately and kept as given.
         */
        fun create(item: ReviewBoxItem?, sections: List<*>?): ReviewContentItem {
            return ReviewContentItem(
                    ratingType = item?.ratingType,
                    title = item?.title,
                    teaser = item?.teaser,
                    rating = item?.rating,
                    sections = sections
            )
        }
    }

}
