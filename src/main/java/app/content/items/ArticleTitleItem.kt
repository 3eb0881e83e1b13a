/*
 * Derives a trimmed title and kicker, a styled or plain title, the teaser, publish and update
 * text, and lock and access state from an article for view type 1.
 */
package app.content.items

import android.text.Spanned
import android.text.SpannedString
import dk.jp.android.entities.capi.article.Article
import app.frontpage.sync.needsLightAccess
import dk.jp.android.BuildFlags

class ArticleTitleItem(article: Article) : ContentInterface {

    override val type = 1

    /**
     * A whitespace-only title such as "  " trims to "" and then becomes null. The kicker below
     * follows the same rule.
     */
    val title: String? = article.titles?.default?.trim()?.ifEmpty { null }
    val kicker: String? = article.titles?.kicker?.trim()?.ifEmpty { null }
    /**
     * When the flag is off, the plain title is wrapped without styling, and a null title gives
     * null.
     */
    val styledTitle: Spanned? = if (BuildFlags.styledTitleEnabled)
        article.getStyledTitle(
                kicker,
                title,
                null,
                null)
    else
        title?.let { SpannedString.valueOf(it) }

    val teaser: String? = article.teasers?.default
    val publishedTime: String? = article.publishData?.publishedTimeFormatted
    val updateInfo: String? = article.updateInfo
    /**
     * A missing lock flag counts as unlocked.
     */
    val locked = article.locked ?: false
    val accessInfo = article.needsLightAccess()
}
