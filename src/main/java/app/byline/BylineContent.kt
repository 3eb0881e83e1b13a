package app.byline

/** One row of the byline list; viewType picks the row's layout and holder in BylineAdapter. */
interface BylineContent {
    val viewType: Int
}
