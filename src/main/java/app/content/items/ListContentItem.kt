package app.content.items

import org.jsoup.select.Elements as ListOfListItems

/**
 * Lists are unnumbered unless the caller says otherwise.
 */
class ListContentItem(
        val listItems: ListOfListItems,
        val numbered: Boolean = false
) : ContentInterface {

    override val type = 11
}
