/*
 * Byline entry carrying a free-text byline, shown through view type 4.
 */
package app.byline

class AlternativeBylineContent(
    val alternativeByline: String
) : BylineContent {
    override val viewType = 4
}
