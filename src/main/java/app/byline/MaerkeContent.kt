/*
 * Byline entry holding a maerke string, shown through view type 3.
 */
package app.byline

class MaerkeContent(val maerke: String) : BylineContent {
    override val viewType = 3
}
