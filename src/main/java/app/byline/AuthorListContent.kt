/*
 * Byline entry for several authors, joined into one line as view type 2.
 */
package app.byline

import dk.jp.android.entities.capi.article.publishData.Author

class AuthorListContent(val authors: List<Author>) : BylineContent {
    override val viewType = 2
}
