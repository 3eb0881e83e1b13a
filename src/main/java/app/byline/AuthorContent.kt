/*
 * Byline entry for a single author, rendered as view type 1.
 */
package app.byline

import dk.jp.android.entities.capi.article.publishData.Author

class AuthorContent(val author: Author) : BylineContent {
    override val viewType = 1
}
