package banner

import android.view.View
import app.article.holders.ArticleContentHolder
import app.content.items.ContentInterface

/** The empty space after a banner that ends the article's content; it shows nothing. */
class BannerMarginHolder(view: View) : ArticleContentHolder(view) {
    override fun bindContent(content: ContentInterface) = Unit
}
