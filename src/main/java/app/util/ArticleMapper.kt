/*
 * Converts a content-API Article into the frontpage FRAPIArticle model, or returns null without an
 * article or a service page key. Only publish time, kicker, titles, desktop URL, frontpage teaser,
 * breaking, cross-published and lock markers and a primary image carry over. Every other slot is
 * passed by position as null or a default.
 */
package app.util

import app.frontpage.sync.servicePageKeys
import dk.jp.android.entities.capi.article.Article
import dk.jp.android.entities.frapi.frontpage.article.FRAPIArticle
import dk.jp.android.entities.frapi.frontpage.article.Image
import dk.jp.android.entities.frapi.frontpage.article.Markers
import dk.jp.android.entities.frapi.frontpage.article.NativeAppDesign
import dk.jp.android.entities.frapi.frontpage.article.NativeAppUrls
import java.time.format.DateTimeFormatter

/**
 * A null article or a null locked flag gives false; only an explicit false counts as unlocked.
 */
fun isUnlocked(article: Article?): Boolean {
    return article?.locked == false
}

fun toFrapiArticle(article: Article?): FRAPIArticle? {
    if (article == null) return null
    // The first service page key becomes the FRAPI key.
    val key = article.servicePageKeys().firstOrNull() ?: return null
    val image = article.topImages?.firstOrNull { it.primary }
    val thumbnail = image?.let { primaryImage ->
        NativeAppUrls(
            primaryImage.small?.url,
            primaryImage.thumb?.url,
            null,
            null
        )
    }
    // The image is kept only when a primary top image exists, with its small and thumb URLs as the
    // thumbnail.
    val frapiImage = if (image != null && thumbnail != null) {
        Image(
            image.imageCaption,
            null,
            null,
            thumbnail
        )
    } else {
        null
    }
    return FRAPIArticle(
        null,
        article.zonedDateTime?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
        null,
        key,
        frapiImage,
        article.titles?.kicker,
        article.desktopUrl,
        Markers(
            null,
            article.breakingNews,
            null,
            null,
            article.isCrossPublishedFinans(),
            null,
            null,
            null,
            null,
            null,
            article.locked,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null
        ),
        NativeAppDesign(),
        null,
        article.teasers?.frontpage,
        article.titles?.default
    )
}
