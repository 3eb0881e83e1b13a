package app.content.items

/**
 * One item of an article's content list; its type picks the row layout and holder.
 */
interface ContentInterface {
    val type: Int

    fun getViewType(): Int = type
}
