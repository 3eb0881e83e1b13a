/*
 * Feeds body HTML to ArticleHtmlParser.parseBodyToList and checks which native items come out and
 * in what order. Fact and quote tags are matched by id against the boxes of the Article passed in.
 * Iframes are told apart by their source, and links stay as HTML inside their text item.
 */
package dk.jp.android

import android.text.style.URLSpan
import androidx.core.text.HtmlCompat
import app.article.html.ArticleHtmlParser
import app.content.items.DeferredPodcastEpisodeContentItem
import app.content.items.DeferredPodcastListContentItem
import app.content.items.FactBoxContentItem
import app.content.items.ImageContentItem
import app.content.items.ListContentItem
import app.content.items.QuoteContentItem
import app.content.items.TextContentItem
import app.content.items.WebContentItem
import dk.jp.android.entities.capi.article.Article
import dk.jp.android.entities.capi.article.FactBoxItem
import dk.jp.android.entities.capi.article.QuoteBoxesItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The body HTML parsed into the article's native items. */
@RunWith(RobolectricTestRunner::class)
class ArticleParserTest {
    /**
     * A fresh parser and an empty list on every call; the article defaults to null for bodies that
     * have no boxes.
     */
    private fun parse(html: String, article: Article? = null) = ArticleHtmlParser().parseBodyToList(html, mutableListOf(), article)

    @Test
    fun blockElementsSplitTheTextAndEachBecomesItsOwnItemInOrder() {
        val article = Article(
            factsBoxes = listOf(FactBoxItem(id = 7, header = "Fakta", text = "Tal og datoer")),
            quoteBoxes = listOf(QuoteBoxesItem(id = 8, text = "Et citat"))
        )
        // The two leading paragraphs give one TextContentItem, because only block elements such as
        // fakta, citat, lists and images start a new item.
        val items = parse(
            """<p>Første</p><p>Anden</p><fakta id="7"></fakta><citat id="8"></citat><ul><li>a</li></ul>""" +
                """<ol><li>b</li></ol><img src="https://news.example/billede.png"><p>Sidste</p>""", article
        )
        assertEquals(
            listOf(
                TextContentItem::class, FactBoxContentItem::class, QuoteContentItem::class, ListContentItem::class,
                ListContentItem::class, ImageContentItem::class, TextContentItem::class
            ),
            items.map { it::class }
        )
        // ul comes first in the body and ol second, so the numbered flags read false, then true.
        assertEquals(listOf(false, true), items.filterIsInstance<ListContentItem>().map { it.numbered })
        // A box the article does not hold adds nothing
        assertEquals(listOf(TextContentItem::class), parse("""<p>Tekst</p><fakta id="9"></fakta>""", article).map { it::class })
    }

    @Test
    fun onlyPodcastEmbedsBecomePodcastPlayersAndOtherIframesWebEmbeds() {
        val items = parse(
            """<iframe src="https://omny.fm/shows/morgen/playlists/podcast/embed"></iframe>""" +
                """<iframe src="https://omny.fm/shows/morgen/abc123/embed"></iframe><iframe src="//www.youtube.com/embed/xyz"></iframe>"""
        )
        // The playlist embed becomes a podcast list, the episode embed a single episode, and the
        // video iframe a web embed.
        assertEquals(
            listOf(DeferredPodcastListContentItem::class, DeferredPodcastEpisodeContentItem::class, WebContentItem::class),
            items.map { it::class }
        )
        // The protocol-relative source is given https.
        assertEquals("https://www.youtube.com/embed/xyz", (items[2] as WebContentItem).url)
    }

    @Test
    fun linksStayLinksInTheirText() {
        val text = parse("""<p>Læs <a href="https://news.example/lokalt/100002.ece">mere om sagen</a> her.</p>""").single() as TextContentItem
        // The item keeps HTML, so the test reads it back with HtmlCompat to find the link span.
        val spanned = HtmlCompat.fromHtml(text.text, 0)
        val link = spanned.getSpans(0, spanned.length, URLSpan::class.java).single()
        assertEquals("https://news.example/lokalt/100002.ece", link.url)
        assertEquals("mere om sagen", spanned.substring(spanned.getSpanStart(link), spanned.getSpanEnd(link)))
    }
}
