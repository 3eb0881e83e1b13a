package content

import app.content.items.ContentInterface

/** The add-to/remove-from reading-list control under an article, for the article's slug. */
class ReadingListControlItem(
    val slug: String?
) : ContentInterface {

    override val type = 18
}
