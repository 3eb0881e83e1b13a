/*
 * Wraps a list of items, which may be null, for view type 7. The factory only passes it through.
 */
package app.content.items

class ItemListContentItem(
        val items: List<*>?
) : ContentInterface {

    override val type = 7

    companion object {
        fun create(list: List<*>?): ItemListContentItem {
            return ItemListContentItem(items = list)
        }
    }
}
