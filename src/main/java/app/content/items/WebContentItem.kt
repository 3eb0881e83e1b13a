/*
 * Describes web content, as inline markup or a URL, for view type 8. As banner content, it
 * inflates its own JPWebView from a layout binding. createView tries the caller's context first
 * and then the application context. It logs the second failure to Crashlytics and returns null.
 */
package app.content.items

import android.content.Context
import android.view.LayoutInflater
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.features.webContent.JPWebView
import dk.jp.common.JPLog
import databinding.WebContentBinding
import recyclerviewviewstorage.BannerContent

class WebContentItem(
        val isExpandable: Boolean,
        val content: String? = null,
        val url: String? = null,
        val isEnabled: Boolean = false
) : ContentInterface, BannerContent {

    override val type = 8

    /**
     * Inflates without a parent and without attaching, so the caller decides where the view is
     * placed.
     */
    private fun inflateView(context: Context): JPWebView =
            WebContentBinding.inflate(LayoutInflater.from(context), null, false).root

    // Falls back to the application context when inflating with the given context fails
    override fun createView(selectedContext: Context): JPWebView? {
        return try {
            inflateView(selectedContext)
        } catch (e: Exception) {
            try {
                inflateView(selectedContext.applicationContext)
            } catch (e: Exception) {
                JPLog.logCrash(Firebase.crashlytics, "WebContent", e, "")
                // Null tells the caller that no view could be made with either context.
                null
            }
        }
    }
}
