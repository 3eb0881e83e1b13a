/*
 * Turns an article body's HTML into an ordered list of content items for native display: text
 * runs, fact, quote and review boxes, lists, images, inline videos, podcast players, web embeds
 * and article links. parseBodyToList normalises the body with Jsoup through parseFragment, then
 * processElements walks the top-level elements and dispatches on tag name. Text-like markup builds
 * up in a pending HTML string that every handler takes and returns. addTextContent flushes that
 * string as a TextContentItem just before any other item is added, so reading order is kept.
 * articleContentList is the shared output and must be assigned by parseBodyToList before
 * processElements or any handler runs. toSpannedText separately turns one text item's HTML into
 * styled Spanned text.
 */
package app.article.html

import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BulletSpan
import android.text.style.RelativeSizeSpan
import android.text.style.SubscriptSpan
import android.text.style.SuperscriptSpan
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import dk.jp.android.R
import app.audio.AudioComponent
import app.audio.AudioUrlProvider
import app.content.items.ContentInterface
import app.content.items.DeferredPodcastEpisodeContentItem
import app.content.items.DeferredPodcastListContentItem
import app.content.items.FactBoxContentItem
import app.content.items.ImageContentItem
import app.content.items.LinkContentItem
import app.content.items.ListContentItem
import app.content.items.QuoteContentItem
import app.content.items.ReviewContentItem
import app.content.items.TextContentItem
import app.content.items.UrlContentItem
import app.content.items.WebContentItem
import app.frontpage.sync.ServicePageKeys
import app.image.ViewImageGetter
import app.network.HttpClientHolder
import app.network.RequestHelper
import app.serialization.CacheHit
import app.util.AppServices
import app.util.nonBlankOrNull
import app.util.trimSpanned
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.app.JpApplication
import dk.jp.android.entities.audio.jppolAudio.clip.JPPolAudioClip
import dk.jp.android.entities.audio.jppolAudio.program.JPPolAudioProgram
import dk.jp.android.entities.capi.article.Article
import dk.jp.android.features.webContent.JPWebView
import dk.jp.common.JPLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.closeQuietly
import org.jsoup.Jsoup
import org.jsoup.nodes.Attribute
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode
import org.jsoup.select.Elements
import java.lang.ref.WeakReference
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Each instance holds its own output list, so nested box content is parsed by a fresh instance to
 * keep its items out of the main list.
 */
class ArticleHtmlParser {

    /**
     * Used by handleIframe to recognise podcast playlist and clip URLs in iframe sources.
     */
    private val audioUrlProvider: AudioUrlProvider
    /**
     * Receives items in reading order; parseBodyToList assigns the caller's list here, so items
     * are appended after whatever that list already holds.
     */
    lateinit var articleContentList: MutableList<ContentInterface>
    /**
     * Used both as a Jsoup selector, where the commas mean "any of these", and split into names
     * for isBlockTag. Elements with these tags become their own items instead of inline text, and
     * rewrapTopLevelTag lifts them out of their wrapping element.
     */
    private val blockTags = "citat,fakta,table,anmeld,ul,ol,img,blockquote,iframe,toolbox,inlinevideo"
    /**
     * Hosts read from a string resource; an embed's first WebContentItem flag is true when a
     * source URL's host is exactly one of these.
     */
    private val bypassHosts: Array<String>

    /**
     * Reads JpApplication.context, so the application context must exist whenever a parser is
     * built, including the nested parsers for fact and review boxes.
     */
    init {
        val audioComponent = AudioComponent(JpApplication.context)
        audioUrlProvider = audioComponent.audioUrlProvider
        bypassHosts = JpApplication.context.resources.getStringArray(R.array.bypass_web_consent_for_host)
    }

    companion object IframeResizer {
        /**
         * Sets the width of the first iframe to 100% and its height to the given height,
         * or to 1.25 times its current height when no height is given
         */
        fun resizeIframeHtml(html: String, height: Int? = null) : String {
            var out : String? = null

            try {
                // On Elements, "*:root" keeps only the selected elements themselves, so this is
                // the html root Jsoup adds; outerHtml therefore returns the whole document with
                // its head and body.
                val doc = Jsoup.parse(html).select("*:root")
                doc.select("iframe").firstOrNull()?.let {
                    it.attr("width", "100%")
                    val itHeight = it.attr("height").toIntOrNull()

                    // Example: no height argument and height="300" gives 300 * 1.25 = 375.0,
                    // written as "375.0"; with height = 500 the attribute becomes "500".
                    var newHeight: Number? = height
                    if (height == null && itHeight != null) {
                        val increase : Double = (1.0 + 0.25) // 25%
                        newHeight = itHeight * increase
                    }
                    // When the iframe's height is missing or not an integer and no height is
                    // passed, only the width changes.
                    newHeight?.let { newHeight ->
                        it.attr("height", newHeight.toString())
                    }
                }
                out = doc.outerHtml()
            } catch (e : Exception) {
                JPLog.logCrash(Firebase.crashlytics, JPWebView::class.java.simpleName, e, "")
            }
            // Any parse failure is logged and the input comes back unchanged.
            return out ?: html
        }
    }

    /**
     * originalHtml is the embed code after the protocol-relative src rewrite. document holds its
     * parsed top-level elements, or null when none remain. remoteFetch tells handleToolbox to turn
     * document into native items instead of embedding originalHtml.
     */
    class ParsedHtml(
        val originalHtml: String,
        val document: Elements?,
        val remoteFetch: Boolean)

    /**
     * Adds one WebContentItem for an HTML snippet. It adds nothing when the snippet is blank,
     * holds nothing but scripts, or fails to parse. The early returns inside the try leave the
     * whole method.
     */
    private fun addEmbedItem(list: MutableList<ContentInterface>, html: String, extraStyle: String? = null, resize: Boolean = false) {
        val parsed = try {
            val sanitizedHtml = html.trim().nonBlankOrNull() ?: return
            Jsoup.parseBodyFragment(sanitizedHtml).let {
                // Matches only an inline style containing "display:none" with no space after the
                // colon.
                it.select("*[style*=display:none]").remove()
                it.select("a").removeAttr("style")

                // Selecting on the children includes the children themselves, so this is empty
                // only when every top-level body element is a script with no non-script
                // descendants.
                if (it.body().children().select(":not(script)").isEmpty())
                    return

                // Checks both data-src and src on any element, so one matching host anywhere in
                // the snippet sets the flag.
                val hasBypassHostDataSrc = it.select("[data-src]").any { isBypassHost(it.attr("data-src")) }
                val hasBypassHostSrc = it.select("[src]").any { isBypassHost(it.attr("src")) }
                val hasGoodHost = hasBypassHostDataSrc || hasBypassHostSrc

                // Keeps elements with class instagram-media at least 180px wide.
                it.head().append("<style>.instagram-media { min-width: 180px !important; }</style>")
                if (extraStyle != null) {
                    it.head().append(extraStyle)
                }
                // Turns off pretty printing so whitespace inside inline markup is emitted as
                // parsed.
                it.outputSettings().prettyPrint(false).syntax(Document.OutputSettings.Syntax.html)
                Pair(hasGoodHost, it.outerHtml())
            }
        } catch (e: Exception) {
            null
        } ?: return
        val (hasGoodHost, pageHtml) = parsed
        /**
         * No height is passed, so the first iframe gets width 100% and, if it has a numeric
         * height, 25% more height.
         */
        val result = resizeIframeHtml(pageHtml)
        list.add(WebContentItem(hasGoodHost, result, null, resize))
    }

    private fun isBypassHost(url: String): Boolean {
        val host = url.toHttpUrlOrNull()?.host
        return host != null && bypassHosts.contains(host)
    }

    /**
     * Matches the fakta element's id against the article's fact boxes by string. With no article,
     * no match or blank text, it returns the pending text untouched and the element adds nothing.
     */
    private fun handleFactBox(element: Element, article: Article?, parser: ArticleHtmlParser, article_content: String): String {
        // Find matching article fact box
        if (article == null) {
            return article_content
        }
        val toolBox = article.factsBoxes?.firstOrNull { it.id.toString() == element.attr("id") } ?: return article_content

        // Skip empty fact boxes
        if (toolBox.text.isNullOrBlank()) return article_content

        // Parse fact box text
        val factListParser = ArticleHtmlParser()
        // The box text is wrapped in a paragraph and parsed by a separate parser into its own
        // fresh list, which becomes the box's content.
        val factList = factListParser.parseBodyToList("<p>${toolBox.text}</p>", mutableListOf(), article)
        var pendingText = article_content

        // Flush preceding text and add the fact box
        pendingText = parser.addTextContent(pendingText)
        // Pending text was flushed on the line before, so any paragraph preceding the box stays
        // ahead of it in the list.
        parser.articleContentList.add(FactBoxContentItem.create(toolBox, factList))
        return pendingText
    }

    /**
     * Pending text is flushed before anything else, even when the iframe turns out to have no
     * source.
     */
    private fun handleIframe(element: Element, parser: ArticleHtmlParser, article_content: String): String {
        var pendingText = article_content

        // If iframe, then add content to ContentItems
        pendingText = parser.addTextContent(pendingText)

        val src = getSourceUrl(element)
        // Pending text has already been flushed, so returning "" drops nothing.
        if (src.isBlank()) return ""

        val mSrc = if (src.startsWith("//")) "https:$src" else src
        try {
            element.attr("src", mSrc)
        } catch (ignored : Exception) {}

        // A playlist URL takes precedence over a clip URL. Each podcast item gets a download
        // started now plus a lambda that starts a fresh one when invoked.
        val programUrl = parser.audioUrlProvider.getPlaylistUrl(mSrc)
        if (programUrl != null) {
            parser.articleContentList.add(DeferredPodcastListContentItem(downloadProgramAsync(programUrl)) {
                downloadProgramAsync(programUrl)
            })
        } else {
            val clipUrl = parser.audioUrlProvider.getClipUrl(mSrc)
            if (clipUrl != null) {
                parser.articleContentList.add(DeferredPodcastEpisodeContentItem(downloadClipAsync(clipUrl)) {
                    downloadClipAsync(clipUrl)
                })
            } else {
                // Matched as case-insensitive substrings anywhere in the source, so an entry can
                // match the path or query as well as the host.
                val whitelist = listOf(
                        "datawrapper.dwcdn.net",
                        "https://www.google.com/maps/embed",
                        "ourworldindata.org",
                        "reader.pubhub.dk",
                        "ritzau.dk",
                        "livecenter.norkon.net")

                if (whitelist.any { mSrc.contains(it, ignoreCase = true) }) {
                    // Add the iframe together with the scripts of its parent as html
                    val scripts = element.parent()?.select("script") ?: Elements()

                    // Set iframe width to 100%
                    element.attr("width", "100%")

                    val combinedHtml = Elements(scripts + element).outerHtml()
                    parser.addEmbedItem(parser.articleContentList, combinedHtml)
                } else {
                    val host = mSrc.toHttpUrlOrNull()?.host
                    val matchInBypassHosts = host != null && parser.bypassHosts.contains(host)
                    // Any other iframe becomes a web item that holds only its URL and no HTML.
                    parser.articleContentList.add(WebContentItem(matchInBypassHosts, null, mSrc))
                }
            }
        }

        return pendingText
    }

    /**
     * Jsoup returns "" for a missing attribute, so an element with neither src nor data-src gives
     * "".
     */
    private fun getSourceUrl(element: Element): String {
        val src = element.attr("src")
        return src.nonBlankOrNull() ?: element.attr("data-src")
    }

    /**
     * Runs on the IO dispatcher in a new scope not tied to any caller, and async starts the
     * download at once. The result is null on any failure.
     */
    private fun downloadProgramAsync(url: HttpUrl): Deferred<JPPolAudioProgram?> {
        return CoroutineScope(EmptyCoroutineContext).async(Dispatchers.IO) {
            downloadAndDecode(url, JPPolAudioProgram.serializer())
        }
    }

    private fun downloadClipAsync(url: HttpUrl): Deferred<JPPolAudioClip?> {
        return CoroutineScope(EmptyCoroutineContext).async(Dispatchers.IO) {
            downloadAndDecode(url, JPPolAudioClip.serializer())
        }
    }

    /**
     * Network errors are logged and give null. The response and its body are closed in the finally
     * block, whether decoding returns or throws.
     */
    private fun <T> downloadAndDecode(url: HttpUrl, serializer: DeserializationStrategy<T>): T? {
        val service = AppServices(JpApplication.context).service
        val crashlytics = Firebase.crashlytics
        val response = try {
            val request = RequestHelper.prepare(Request.Builder(), null, null).url(url).build()
            HttpClientHolder.okHttpClient().newCall(request).execute()
        } catch (e: Exception) {
            logDownloadFailure(crashlytics, url, e)
            return null
        }
        return try {
            decodeResponse(response, url, serializer, service, crashlytics)
        } finally {
            response.body?.closeQuietly()
            response.closeQuietly()
        }
    }

    /**
     * The JSON decoder comes from the app service only when it is a CacheHit. Otherwise the thrown
     * exception is caught here, logged with the URL, and null is returned.
     */
    private fun <T> decodeResponse(
            response: Response,
            url: HttpUrl,
            serializer: DeserializationStrategy<T>,
            service: Any?,
            crashlytics: FirebaseCrashlytics
    ): T? {
        val responseBody: String?
        val jsonDecoder: Json
        try {
            responseBody = response.body?.string()
            jsonDecoder = (service as? CacheHit)?.json
                ?: throw IllegalArgumentException().fillInStackTrace()
        } catch (e: Exception) {
            logDownloadFailure(crashlytics, url, e)
            return null
        }
        // An empty or blank body gives null without logging anything.
        if (responseBody.isNullOrBlank()) return null
        return try {
            jsonDecoder.decodeFromString(serializer, responseBody)
        } catch (e: Exception) {
            // If recording the decode failure throws in turn, that second error is logged through
            // logDownloadFailure, so logging never escapes this method.
            try {
                crashlytics.setCustomKey("url", url.toString())
                JPLog.logCrash(crashlytics, "downloadClassAsync()", e, "")
            } catch (e1: Exception) {
                logDownloadFailure(crashlytics, url, e1)
            }
            return null
        }
    }

    /**
     * Sets the URL as a Crashlytics custom key first, so the crash that follows carries it.
     */
    private fun logDownloadFailure(crashlytics: FirebaseCrashlytics, url: HttpUrl, e: Exception) {
        crashlytics.setCustomKey("url", url.toString())
        JPLog.logCrash(crashlytics, "downloadClassAsync", e.fillInStackTrace(), "")
    }

    /**
     * Finds the toolbox by id and picks its embed code by toolboxSource. A missing article,
     * toolbox or code leaves the pending text unchanged and adds nothing.
     */
    private fun handleToolbox(element: Element, article: Article?, parser: ArticleHtmlParser, article_content: String): String {
        var pendingText = article_content
        if (article == null) return pendingText
        val toolBox = article.toolBoxes?.firstOrNull { box -> box.id.toString() == element.attr("id") } ?: return pendingText


        val embedCode: String?
        when (toolBox.toolboxSource) {
            "otherTool" -> embedCode = toolBox.otherToolsCode
            "fbTool" -> embedCode = toolBox.facebookEmbedCode
            "watchEmbeddedCode" -> embedCode = toolBox.watchEmbeddedCode
            "embeddedCode" -> embedCode = toolBox.socialMediaEmbeddedCode
            else -> {
                // Unsupported toolbox source: report it and fall back to the article's desktop url
                Firebase.crashlytics.run {
                    log("E/ArticleContentHtmlParser: used in article: ${ServicePageKeys.keyFor(article)}")
                    log("E/ArticleContentHtmlParser: toolbox id: ${toolBox.id}")
                    log("E/ArticleContentHtmlParser: toolbox: $toolBox")
                    recordException(Exception("E/ArticleContentHtmlParser: Unsupported toolboxSource: ${toolBox.toolboxSource}"))
                }

                // Unknown sources are reported, then replaced by a link to the article's desktop
                // URL after the pending text is flushed.
                pendingText = handleDesktopUrl(article, parser, parser.addTextContent(pendingText))
                return pendingText
            }
        }
        if (embedCode == null) return pendingText

        val parsedEmbedCode = parser.parseArticleBody(embedCode) ?: return pendingText
        return when {
            // Player embeds are shown as the desktop URL link instead of their HTML.
            parsedEmbedCode.isPlayerEmbed() -> handleDesktopUrl(article, parser, pendingText)
            else -> {
                pendingText = parser.addTextContent(pendingText)

                if (parsedEmbedCode.remoteFetch) {
                    // Runs on this same parser, so the embed's items go straight into
                    // articleContentList. It starts from "" because the text was just flushed, and
                    // the leftover is flushed too, so "" is returned.
                    val leftoverText = parser.processElements(parsedEmbedCode.document, "", article)
                    parser.addTextContent(leftoverText)
                } else {
                    // Here the raw embed code is shown as a web item, and the pending text,
                    // already flushed, is returned as "".
                    parser.addEmbedItem(parser.articleContentList, parsedEmbedCode.originalHtml)
                    pendingText
                }
            }
        }
    }

    /**
     * Parses without rewrapping, span unwrapping or forced div removal, and keeps only the first
     * iframe as a tag. Text-less divs still go when the code has no script, because parseFragment
     * forces that pass.
     */
    private fun parseArticleBody(embedCode: String): ParsedHtml? {
        val code = embedCode.nonBlankOrNull() ?: return null
        val html = code.replace("src=\"//", "src=\"https://")
        val document = parseFragment(html, "*:root", false, false, false, true)
        val hasIframe = document?.select("iframe")?.isNotEmpty() == true
        val hasScriptWithContent = document != null &&
                document.select("script").isNotEmpty() &&
                document.select(":not(script)").isNotEmpty()
        val hasBlockquote = document?.select("blockquote")?.isNotEmpty() == true
        val hasFormControls = document?.select("button,select")?.isNotEmpty() == true
        // Embeds without form controls are converted to native content when they hold an iframe,
        // a blockquote or no mix of scripts and markup
        val remoteFetch = !hasFormControls &&
                (hasIframe || (!hasIframe && !hasScriptWithContent) || hasBlockquote)
        return ParsedHtml(html, document, remoteFetch)
    }

    /**
     * Adds a UrlContentItem only when the article exists and its desktopUrl parses as an http(s)
     * URL. Otherwise the pending text comes back unchanged.
     */
    private fun handleDesktopUrl(article: Article?, parser: ArticleHtmlParser, article_content: String): String {
        var pendingText = article_content
        val desktopUrl = article?.desktopUrl?.toHttpUrlOrNull()
        if (article != null) {

            if (desktopUrl != null) {
                pendingText = parser.addTextContent(pendingText)
                parser.articleContentList.add(UrlContentItem(desktopUrl))
            }
        }
        return pendingText
    }

    /**
     * Case-insensitive substring match against the whole embed HTML.
     */
    private fun ParsedHtml.isPlayerEmbed(): Boolean {
        val matchers = listOf("soundcloud.com/player", "native-app-ignore")
        return matchers.any { originalHtml.contains(it, ignoreCase = true) }
    }

    private fun handleUnorderedList(element: Element, parser: ArticleHtmlParser, article_content: String): String {
        var pendingText = article_content
        pendingText = parser.addTextContent(pendingText)
        // On Elements, "*:root" keeps just the selected elements, so items are the list's direct
        // children, usually its li elements.
        val items = element.children().select("*:root")
        parser.articleContentList.add(ListContentItem(items))
        return pendingText
    }

    /**
     * Serialises an element not handled by processElements into the pending HTML. If a block tag
     * sits anywhere beneath it, the element is rebuilt child by child. At each direct block child
     * the open tag is closed, and text plus block go to processElements, which flushes the text
     * and adds the block. The tag is then reopened. Example: "<section>a<table/>b</section>"
     * flushes "<section>a</section>", adds the table, and returns "<section>b</section>".
     */
    private fun serializeNode(element: Element, parser: ArticleHtmlParser, article: Article?, article_content: String): String {
        var pendingText = ""
        var innerContent = article_content
        val blockTags = parser.blockTags.split(",")
        val children = element.children()

        // An empty paragraph adds nothing; the incoming pending text is passed through the reparse
        // below.
        val isEmptyParagraph = isEmptyParagraph(element)
        if (!isEmptyParagraph) {
            if (!children.isEmpty() && !children.select(parser.blockTags).isEmpty()) {
                val attrs = element.attributes()
                // Copies the element's attributes onto each reopened start tag, so every split
                // piece keeps them.
                val attributes = if (attrs.isEmpty()) "" else " $attrs"
                val elementName = element.tagName()
                val startTag = "<" + elementName + attributes + ">"
                val endTag = "</$elementName>"
                innerContent += startTag


                element.childNodes().forEach { child ->


                    if (child is TextNode) {
                        // Whitespace-only text nodes are skipped, and kept text is trimmed before
                        // appending.
                        val text = child.wholeText.trim().nonBlankOrNull()
                        if (text != null) {
                            innerContent += text
                            return@forEach
                        }
                    }

                    if (child is Element) {
                        if (isBlockTag(child, blockTags)) {

                            innerContent += endTag
                            val childContent = parser.processElements(Elements(child), innerContent, article)
                            innerContent = childContent + startTag
                        } else {
                            // A non-block child carries all content built so far and returns it
                            // re-serialised, so its result replaces innerContent rather than being
                            // appended.
                            val childContent = serializeNode(child, parser, article, innerContent)
                            innerContent = childContent
                        }
                    }
                }
                innerContent += endTag
            } else {
                // Without nested block tags, the element is appended whole, minus its scripts.
                innerContent += stripScripts(element)
            }
        }

        // Reparsing tidies the pieces and drops empty paragraphs, such as an empty open/close pair
        // left when a block was the first or last child.
        parser.parseFragment(innerContent, "*:root")?.forEach {
            if (!isEmptyParagraph(it)) {
                pendingText += it.outerHtml()
            }
        }
        return pendingText
    }

    /**
     * True for a p with no child elements and blank text, or exactly "<p>&nbsp;</p>".
     */
    private fun isEmptyParagraph(element :Element) : Boolean {
        if (element.tagName() == "p" && element.children().isEmpty()) {
            if (!element.hasText()) return true
            if (element.text().isBlank()) return true
        }

        // A paragraph holding only a br has a child element, so it skips the first check and
        // counts as empty only if its markup is exactly this string.
        return element.outerHtml() == "<p>&nbsp;</p>"
    }

    /**
     * Matches tag names case-insensitively against the split blockTags list.
     */
    private fun isBlockTag(child: Element, blockTags: List<String>): Boolean {
        for (tag in blockTags) {
            if (tag.equals(child.tagName(), ignoreCase = true)) {
                return true
            }
        }
        return false
    }

    /**
     * Tables are shown as a styled web snippet, with protocol-relative sources made https and
     * resize set to true.
     */
    private fun handleTable(element: Element, parser: ArticleHtmlParser, article_content: String): String {
        var pendingText = article_content
        pendingText = parser.addTextContent(pendingText)
        val outerHtml = element.outerHtml()
        val pageHtml = outerHtml.replace("src=\"//", "src=\"https://")
        parser.addEmbedItem(parser.articleContentList, pageHtml, extraStyle = """<style>
table {
  margin:20px 0;
  font:12px/16px Arial,sans-serif;
  border-collapse: collapse;
  margin-bottom:2px;
  width: auto;
}

th {
  text-align: left;
  font-weight:bold;
  text-transform:uppercase;
}

td {
  text-align: right;
}

td, th {
  padding: 8px;
  border-bottom:1px solid #ccc;
  padding:8px 20px 8px 10px;
}

tr:nth-child(even) {
  background-color: #f7f7f7;
}

tr:nth-child(odd) {
  background-color: #ffffff;
}
</style>""", resize = true)
        return pendingText
    }

    private fun handleBlockquote(element: Element, parser: ArticleHtmlParser, article_content: String): String {
        var pendingText = article_content

        pendingText = parser.addTextContent(pendingText)

        // Takes only sibling elements that are themselves scripts, not scripts nested inside
        // siblings. They are joined by newlines and placed after the blockquote so its embed
        // scripts run in the same web item.
        val otherScript = element.siblingElements().select("script:root").mapNotNull { it.outerHtml() }.joinToString(separator = "\n").nonBlankOrNull()

        val pageHtml = if (otherScript != null) {
            "${element.outerHtml()}\n$otherScript"
        } else {
            element.outerHtml()
        }

        parser.addEmbedItem(parser.articleContentList, pageHtml.replace("src=\"//", "src=\"https://"), extraStyle = null, resize = false)
        return pendingText
    }

    /**
     * Matches the anmeld element's id to a review box and parses its info HTML with a separate
     * parser. Pending text is flushed only when the item is actually added.
     */
    private fun handleReviewBox(element: Element, article: Article?, parser: ArticleHtmlParser, article_content: String): String {
        var pendingText = article_content
        if (article == null) {
            return pendingText
        }

        val box = article.reviewBoxes.orEmpty().find { review -> review.id.toString() == element.attr("id") } ?: return pendingText
        val infoParser = ArticleHtmlParser()
        val contentList = infoParser.parseBodyToList("<p>${box.infoHtml ?: ""}</p>", mutableListOf(), article)
        val item = ReviewContentItem.create(box, contentList)
        // Dropped when it has no sections and no integer rating. Example: rating "4" keeps the
        // item, while a null or "" rating with no sections drops it.
        if (item.sections.isNullOrEmpty() && item.rating?.toIntOrNull() == null) {
            return pendingText
        }

        pendingText = parser.addTextContent(pendingText)
        parser.articleContentList.add(item)
        return pendingText
    }

    private fun handleQuoteBox(element: Element, article: Article?, parser: ArticleHtmlParser, article_content: String): String {
        var pendingText = article_content
        if (article == null) return pendingText
        // Pending text is flushed only if a matching box with non-blank text is found.
        val quoteBox = article.quoteBoxes?.find { quote -> quote.id.toString() == element.attr("id") } ?: return pendingText

        if (quoteBox.text.isNullOrBlank()) {
            return pendingText
        }

        pendingText = parser.addTextContent(pendingText)
        parser.articleContentList.add(QuoteContentItem.create(quoteBox))
        return pendingText
    }

    private fun handleOrderedList(element: Element, parser: ArticleHtmlParser, article_content: String): String {
        var pendingText = article_content
        pendingText = parser.addTextContent(pendingText)
        val items = element.children().select("*:root")
        // Same as the unordered case except that the list is numbered.
        parser.articleContentList.add(ListContentItem(items, numbered = true))
        return pendingText
    }

    private fun handleInlineImage(element: Element, parser: ArticleHtmlParser, article: Article?, article_content: String): String {
        var pendingText = article_content
        val regex = "inline-image://(\\w*)".toRegex(RegexOption.IGNORE_CASE)
        pendingText = parser.addTextContent(pendingText)
        val source = element.attr("src")
        val matchResult = regex.find(source, 0)
        if (matchResult != null) {
            val inlineImageID = matchResult.groupValues[1]
            // The match is passed on even when no inline image has that id, so an item is still
            // added.
            val image = article?.inlineImages?.find { it.id == inlineImageID }

            parser.articleContentList.add(ImageContentItem.fromInlineImage(image))
        } else if (element.hasAttr("src")) {
            element.attr("src").nonBlankOrNull()?.let {
                parser.articleContentList.add(ImageContentItem.fromUrl(it))
            }
        }
        return pendingText
    }

    /**
     * Adds a link item only for a non-blank src. imgsrc is kept only if it parses as an http(s)
     * URL, in HttpUrl's normalised form. A present but empty caption gives "".
     */
    private fun handleInlineVideo(element: Element, parser: ArticleHtmlParser, article_content: String): String {
        var pendingText = article_content
        pendingText = parser.addTextContent(pendingText)
        if (element.hasAttr("src")) {
            val source = element.attr("src").nonBlankOrNull()
            if (source != null) {
                var image: String? = null
                if (element.hasAttr("imgsrc")) {
                    image = element.attr("imgsrc").nonBlankOrNull()?.let { it.toHttpUrlOrNull()?.toString() }
                }

                val caption = if (element.hasAttr("caption")) element.attr("caption") else null
                parser.articleContentList.add(LinkContentItem(source, image, caption))
            }
        }
        return pendingText
    }

    private fun addTextContent(article_content: String): String {
        // removeEmptyDivs renames divs to attribute-less a tags, so deleting "</a><a>" merges
        // neighbouring former divs into one run.
        val textContent = article_content.replace("</a><a>", "")
        val renderedText = HtmlCompat.fromHtml(textContent, HtmlCompat.FROM_HTML_MODE_LEGACY).trimSpanned()
        // Markup that renders to nothing after trimming, such as "<p> </p>", adds no item. The
        // stored item holds the HTML, not the rendered text.
        if (renderedText.isNotEmpty()) {
            articleContentList.add(TextContentItem(textContent))
        }
        // Always returns "", which callers store as their new pending text.
        return ""
    }

    /**
     * Dispatches each element to its handler, threading the pending text through them, and returns
     * text not yet flushed. The caller must add that text itself, as parseBodyToList does. style
     * and script elements are dropped.
     */
    fun processElements(elements: Elements?, article_content: String = "", article: Article?): String {
        var pendingText = article_content
        if (elements.isNullOrEmpty()) return ""
        elements.forEach { it ->
            when (it.tagName()) {
                "citat" -> pendingText = handleQuoteBox(it, article, this, pendingText)
                "fakta" -> pendingText = handleFactBox(it, article, this, pendingText)
                "ol" -> pendingText = handleOrderedList(it, this, pendingText)
                "ul" -> pendingText = handleUnorderedList(it, this, pendingText)
                "table" -> pendingText = handleTable(it, this, pendingText)
                "blockquote" -> pendingText = handleBlockquote(it, this, pendingText)
                "anmeld" -> pendingText = handleReviewBox(it, article, this, pendingText)
                "img" -> pendingText = handleInlineImage(it, this, article, pendingText)
                "iframe" -> pendingText = handleIframe(it, this, pendingText)
                "style" -> Unit
                "script" -> Unit
                "toolbox" -> pendingText = handleToolbox(it, article, this, pendingText)
                "inlinevideo" -> pendingText = handleInlineVideo(it, this, pendingText)
                else -> pendingText = serializeNode(it, this, article, pendingText)
            }
        }
        return pendingText
    }

    /**
     * Parses an HTML fragment and normalises it: drops inline image captions and empty divs,
     * optionally unwraps spans and extra iframes, and lifts block tags up to the top level. It
     * returns the body's top-level elements matching css, and "*:root" keeps all of them. The
     * result is null when nothing matches or parsing throws.
     */
    fun parseFragment(html: String, css: String, rewrapBlockTagInTopLevel: Boolean = true, unwrapSpanTags: Boolean = true,
                      removeEmptyDivs: Boolean = true, unwrapIframes: Boolean = false): Elements? {
        return try {
            val parsedFragment = Jsoup.parseBodyFragment(html).also {
                it.select("*.inline-image-caption").remove()
                // The text-less div pass runs when asked for or whenever the fragment has no
                // script at all.
                removeEmptyDivs(it, rewrapBlockTagInTopLevel, removeEmptyDivs || it.select("script").isEmpty())

                if (unwrapSpanTags) unwrapSpans(it)
                if (unwrapIframes) {
                    // Unwrap every iframe except the first one
                    it.select("iframe").forEachIndexed {  i, element ->
                        if (i > 0)
                            // Unwrapping removes the iframe tag but keeps any child nodes in its
                            // place.
                            element.unwrap()
                    }
                }

                rewrapTopLevelTag(it, this)

                it.outputSettings().prettyPrint(false).syntax(Document.OutputSettings.Syntax.html)
            }

            parsedFragment.body().children().select(css).takeUnless { it.isEmpty() }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The first pass removes only divs with no own text, no attributes, no class and no child
     * elements.
     */
    private fun removeEmptyDivs(document: Document, rewrapBlockTagInTopLevel: Boolean, removeEmptyDivs: Boolean) {
        document.select("div").filter {
            it.ownText().isBlank() &&
                    it.attributes().isEmpty() &&
                    it.className().isBlank() &&
                    it.children().isEmpty()
        }.forEach { it.remove() }

        if (removeEmptyDivs) {
            // This pass removes every div without text, together with any children it holds, not
            // only empty ones; a div whose children hold text stays.
            document.select("div").filter {
                !it.hasText()
            }.forEach { it.remove() }
        }

        if (!rewrapBlockTagInTopLevel) return
        // When rewrapping, every div loses all its attributes and is renamed to a, which
        // addTextContent relies on to merge adjacent ones.
        document.select("div").forEach { it.attributes().removeAll { it.acceptAllAttributes() } }
        document.select("div").tagName("a")
    }

    /**
     * Matches every attribute, so removeAll clears them all.
     */
    private fun Attribute.acceptAllAttributes(): Boolean {
        return true
    }

    private fun rewrapTopLevelTag(element: Element, parser: ArticleHtmlParser) {
        // Splits the content of the element wrapping the first block tag around that block tag,
        // then repeats for the next block tag. Block tags directly in the body are left alone.

        val blocks = element.select(parser.blockTags)
        // No block tags left means nothing to do.
        val firstChild = blocks.firstOrNull() ?: return

        val parentNode = firstChild.parent() ?: return

        // The html is read from a copy, because the parent itself is rewritten below.
        val upperBodyHeaderTag = parentNode.clone()

        val elementName = upperBodyHeaderTag.tagName()
        val attributes = parentNode.attributes().let { if (it.isEmpty()) "" else " $it" }
        val topDivTag = "<" + elementName + attributes + ">"
        val topDivTagEnding = "</$elementName>"

        val splitTagEntity = firstChild.outerHtml()

        // This check comes after the tag strings are built and before any change, so a block
        // already directly in the body leaves the tree untouched.
        if (elementName == "body") return

        val body = upperBodyHeaderTag.html()
        // The parent's inner html is cut on the block's exact outer html, so every copy of that
        // block is a cut point: "<p>a<img>b</p>" gives ["a", "b"], rebuilt as "<p>a</p>", the
        // block, then "<p>b</p>", and the parent is unwrapped so the block moves up one level.
        val splitBody = body.split(splitTagEntity)

        val count = splitBody.size
        splitBody.forEachIndexed { i, str ->
            val newTagData = topDivTag + str.removePrefix(topDivTag).removeSuffix(topDivTagEnding) + topDivTagEnding
            if (i == 0) {
                parentNode.html(newTagData)
                parentNode.append(splitTagEntity)
            } else if (i == count - 1) {
                parentNode.append(newTagData)
            } else {
                parentNode.append(newTagData)
                parentNode.append(splitTagEntity)
            }
        }
        // Unwrapping replaces the parent with the new copies and block copies, so they become
        // siblings at the parent's former level.
        parentNode.unwrap()

        // Each pass moves the first block up one level, and recursion repeats until that block
        // sits directly in the body.
        rewrapTopLevelTag(element, parser)
    }

    private fun unwrapSpans(document: Document) {
        // Each span is replaced by its contents, so text and child elements stay but the span's
        // attributes are lost.
        document.select("span").unwrap()
    }

    /**
     * Reparses the element's HTML, removes scripts at any depth, and returns the top-level
     * elements' HTML, or "" if parsing throws.
     */
    private fun stripScripts(element: Element) : String {
        try {
            val bodyFragment = Jsoup.parseBodyFragment(element.outerHtml()).also { document ->
                document.outputSettings().prettyPrint(false).syntax(Document.OutputSettings.Syntax.html)
                document.select("script").remove()
            }

            val elementBody = bodyFragment.body()
            return elementBody.children().select("*:root").outerHtml()
        } catch (e : Exception) {

        }
        return ""
    }

    fun toSpannedText(text: String, textViewReference: WeakReference<TextView>): Spanned {
        // An image getter is used only while the TextView is still alive; otherwise images are not
        // loaded.
        var spanned = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY, textViewReference.get()?.let { ViewImageGetter(it) }, null)
        val primaryColor = ContextCompat.getColor(JpApplication.context, R.color.colorPrimary)
        // Every bullet span is swapped for one made by a ConstantSpanFactory built with the
        // primary colour.
        spanned = replaceSpans(spanned, BulletSpan::class.java, ConstantSpanFactory(primaryColor))
        // Sub- and superscripts keep their own spans and are also shrunk, then leading and
        // trailing whitespace is trimmed.
        spanned = shrinkSpans(spanned, SubscriptSpan::class.java)
        spanned = shrinkSpans(spanned, SuperscriptSpan::class.java)
        spanned = spanned.trimSpanned()
        return spanned

    }

    /**
     * Adds a RelativeSizeSpan of 0.65 over each span of the given type, so 16sp text is drawn at
     * 10.4sp. The original span stays.
     */
    private fun <T> shrinkSpans(spanned: Spanned, type: Class<T>): Spannable {
        var span: Spannable = SpannableString.valueOf(spanned)
        for (scriptSpan in span.getSpans(0, span.length, type)) {
            val start = span.getSpanStart(scriptSpan)
            val end = span.getSpanEnd(scriptSpan)
            val textSpan = RelativeSizeSpan(0.65f)
            if (start != -1 && end != -1) {
                span.setSpan(textSpan, start, end, 0)
            }
        }
        return span
    }

    /**
     * Each old span is removed and a freshly created span is set over the same range. A span whose
     * bounds come back as -1 is only removed.
     */
    private fun <T> replaceSpans(text: Spanned, type: Class<T>, newSpanFactory: SpanFactory): Spannable {
        var newSpan: Any?
        var span = SpannableString.valueOf(text)
        val spans = span.getSpans(0, span.length, type)
        for (oldSpan in spans) {
            val start = span.getSpanStart(oldSpan)
            val end = span.getSpanEnd(oldSpan)
            newSpan = newSpanFactory.create()
            span.removeSpan(oldSpan)
            if (start != -1 && end != -1) {
                span.setSpan(newSpan, start, end, 0)
            }
        }
        return span
    }

    /**
     * Items are appended after those already in articleContentHeader, and that same list is
     * returned. Leading empty paragraphs are trimmed forward from the first element and trailing
     * ones backward from the last. Leftover pending text is added as a final text item.
     */
    fun parseBodyToList(articleBody: String, articleHeader: MutableList<ContentInterface>, article: Article?): MutableList<ContentInterface> {
        this.articleContentList = articleHeader
        val elements = parseFragment(articleBody, "*:root")
        elements?.firstOrNull()?.removeEmptyParagraphs(true)
        elements?.lastOrNull()?.removeEmptyParagraphs(false)

        val textContent = processElements(elements, "", article)
        if (textContent.isNotBlank()) {
            this.articleContentList.add(TextContentItem(textContent))
        }
        return this.articleContentList
    }

    private fun Element.removeEmptyParagraphs(startFromFirst: Boolean): Element? {
        // Selecting on the children includes them, so this holds only when every descendant
        // element is a br or p.
        if (tagName() == "p" && children().select(":not(br,p)").isEmpty()) {
            if (text().isBlank()) {
                // The sibling is taken before the paragraph is removed, so the walk continues to
                // the next paragraph inward and stops at the first one that is not empty.
                val element = if (startFromFirst) nextElementSibling() else previousElementSibling()
                empty()
                if (hasParent()) {
                    unwrap()
                    return element?.removeEmptyParagraphs(startFromFirst)
                }
            }
        }
        return null
    }

}
