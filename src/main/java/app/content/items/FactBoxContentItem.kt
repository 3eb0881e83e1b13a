/*
 * Holds a fact box's expansion state, type, header and body list for view type 3, built from an
 * optional source item.
 */
package app.content.items

import dk.jp.android.entities.capi.article.FactBoxItem

class FactBoxContentItem(
        val isExpanded: Boolean,
        val factBoxType: String?,
        val header: String?,
        val factBody: List<*>
) : ContentInterface {

    override val type = 3

    companion object {
        /**
         * A null item yields a collapsed box with a null type and header, but the given body is
         * still kept.
         */
        fun create(item: FactBoxItem?, factBody: List<*>): FactBoxContentItem {
            return FactBoxContentItem(
                    isExpanded = item?.expand ?: false,
                    factBoxType = item?.factBoxType,
                    header = item?.header,
                    factBody = factBody)
        }
    }
}
