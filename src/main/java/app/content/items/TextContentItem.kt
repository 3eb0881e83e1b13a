/*
 * Holds a single piece of text for view type 2.
 */
package app.content.items

class TextContentItem(
        val text: String
) : ContentInterface {

    override val type = 2
}
