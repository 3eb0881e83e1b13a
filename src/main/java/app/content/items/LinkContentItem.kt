/*
 * Carries a link's URL with an optional label and description for view type 17.
 */
package app.content.items

class LinkContentItem(
        val url: String,
        val label: String?,
        val description: String?
) : ContentInterface {

    override val type = 17
}
