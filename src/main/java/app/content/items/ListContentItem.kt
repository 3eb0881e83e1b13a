/*
 * Holds parsed Jsoup list elements and a numbered flag, false by default, for view type 11.
 */
package app.content.items

import org.jsoup.select.Elements

class ListContentItem(
        val listItems: Elements,
        val numbered: Boolean = false
) : ContentInterface {

    override val type = 11
}
