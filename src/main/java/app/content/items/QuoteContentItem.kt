/*
 * Holds a quote's source and text for view type 4. The factory turns a null source item into two
 * null fields.
 */
package app.content.items

import dk.jp.android.entities.capi.article.QuoteBoxesItem

class QuoteContentItem(
        val source: String?,
        val text: String?
) : ContentInterface {

    override val type = 4

    companion object {
        fun create(item: QuoteBoxesItem?): QuoteContentItem {
            return QuoteContentItem(source = item?.source, text = item?.text)
        }
    }
}
