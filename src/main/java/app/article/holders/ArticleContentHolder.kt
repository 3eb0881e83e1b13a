/*
 * Base for the holders that render article parts: subclasses fill their views in bindContent and
 * release state in unbind. Link taps in their text go from createLinkMovement to handleLinkString,
 * which sorts each link by scheme and ends in either an in-app article open or an external open.
 * articleId is read to tell whether a link points back at the article on screen. In debug mode the
 * first layout adds a tinted overlay naming the concrete holder class.
 */
package app.article.holders

import android.net.Uri
import android.text.method.MovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import authstate.AuthStateHolder
import app.content.items.ContentInterface
import app.databinding.DebugOverlayBinding
import dk.jp.android.R.layout as LayoutRes
import app.util.LinkHighlightMovementMethod
import app.util.doOnNextLayout
import app.util.extractAnyId
import app.util.extractEceId
import app.util.findArticleListActivity
import app.util.openArticleById
import app.util.openUriIfOnline
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.common.JPLog

/**
 * Base holder for article content. Handles link clicks and, in debug mode, shows an overlay with the
 * holder's class name.
 */
abstract class ArticleContentHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Article id -- used when handling hyperlinks.
     */
    var articleId: String? = null

    open fun unbind() {
    }

    /** A full-width row drops its side padding; otherwise it keeps its layout's. */
    fun setFullWidth(aFullWidth: Boolean) {
        // Passing false changes nothing, so side padding cleared by an earlier true call stays at
        // zero.
        if (aFullWidth) {
            itemView.setPadding(0, itemView.paddingTop, 0, itemView.paddingBottom)
        }
    }

    /**
     * Returns true only when itemView is a ViewGroup. The overlay view is inflated detached, then
     * measured and laid out by hand to itemView's size, because views added to a ViewGroupOverlay
     * are not laid out by their parent.
     */
    private fun showDebugOverlay(): Boolean {
        return (itemView as? ViewGroup)?.let {
            LayoutInflater.from(it.context).inflate(LayoutRes.article_content_debug_overlay, it, false)
                .setRandomBackground(50)
                .also { view ->
                    DebugOverlayBinding.bind(view).tvClassName.text = this@ArticleContentHolder.javaClass.simpleName
                }
                .also { view ->
                    view.measure(
                        View.MeasureSpec.makeMeasureSpec(it.width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(it.height, View.MeasureSpec.EXACTLY)
                    )
                    view.layout(0, 0, it.width, it.height)
                    it.overlay?.add(view)
                }
        } != null
    }

    protected fun createLinkMovement(): MovementMethod =
        LinkHighlightMovementMethod.setOnLinkClickListener {
            handleLinkString(it)
        }

    private fun handleLinkString(link: String?): Boolean {
        return link?.let {
            val uri = try {
                Uri.parse(link)
            } catch (e: Exception) {
                JPLog.logInfo(TextContentHolder.TAG, "Bad uri: $link", e)
                return false
            }
            when (uri.scheme?.lowercase()) {
                null -> {
                    // no scheme: treat the link as a web address
                    return handleWebUri(Uri.parse("http://$uri"))
                }
                "medwatch" -> {
                    return handleMedwatchUri(uri)
                }
                "http", "https" -> {
                    return handleWebUri(uri)
                }
                "file" -> {
                    // file links are only logged and reported as handled, so nothing is opened.
                    Firebase.crashlytics.log("W/ArticleContentHolder handleUri: articleId: $articleId uri: $uri")
                    return true
                }
                else -> {
                    return false
                }
            }
        } ?: false
    }

    private fun handleWebUri(uri: Uri): Boolean {

        val uriString = uri.toString()

        // A link that resolves to an article id opens in the app, and any other web link opens
        // externally; both paths report the click as handled.
        extractEceId(uriString, true, itemView.context.applicationContext)?.also {
            return openArticle(it, uriString)
        }

        return openExternal(uriString)
    }

    /**
     * Open the uriString if we can.
     */
    private fun openExternal(uriString: String): Boolean {
        openUriIfOnline(itemView.context, uriString)
        return true
    }

    /**
     * When a uri is given and the id matches this holder's articleId, the uri is opened instead of
     * reopening the article on screen. Medwatch links pass no uri, so they always open by id.
     */
    private fun openArticle(articleId: String, uriString: String? = null): Boolean {

        JPLog.logDebug(TextContentHolder.TAG, "openArticle articleId: $articleId")

        // the link points to the article already shown, so open the uri itself
        if (uriString != null && articleId == this.articleId) {
            openExternal(uriString)
        }
        // otherwise, open article
        else {
            openArticleById(itemView.context, articleId)
        }
        return true
    }

    private fun handleMedwatchUri(uri: Uri): Boolean {
        val maybeId = extractAnyId(uri.toString())
        // A medwatch link with no extractable id still returns true, so the click is consumed
        // without any action.
        return maybeId?.let {
            openArticle(it)
        } ?: true
    }

    protected fun getHostActivity(): ArticleListActivity? {
        return findArticleListActivity(itemView.context)
    }

    abstract fun bindContent(content: ContentInterface)

    /**
     * Deferred to the next layout so that itemView has its final width and height when the overlay
     * is sized.
     */
    init {
        if (AuthStateHolder.isDebugMode()) {
            view.doOnNextLayout {
                showDebugOverlay()
            }
        }
    }
}
