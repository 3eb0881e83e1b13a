/*
 * Shows one ImageItem full screen in a zoomable view, with its caption in an indefinite snackbar.
 * newInstance puts the item into the arguments, onCreate reads it back into imageItem, and
 * onCreateView and onStart then use it. The caption snackbar is held only through snackbarRef, a
 * weak reference. updateCaptionBar and the image tap listener dismiss, clear and replace it.
 * onDestroyView cancels pending image loads and drops the binding.
 */
package dk.jp.android.features.imageView

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.util.nonBlankOrNull
import app.util.toUriOrNull
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.github.piasy.biv.BigImageViewer
import com.github.piasy.biv.view.BigImageView
import com.github.piasy.biv.view.ImageViewFactory
import com.google.android.material.R as MaterialR
import com.google.android.material.snackbar.Snackbar
import dk.jp.android.utils.FullscreenDialogFragment
import java.lang.ref.WeakReference
import dk.jp.android.R.color as ColorResources
import databinding.FragmentImageViewBinding

class ImageViewFragment : FullscreenDialogFragment() {

    private lateinit var imageItem: ImageItem

    private var binding: FragmentImageViewBinding? = null

    private var snackbarRef: WeakReference<Snackbar>? = null

    /**
     * Makes each still-image view paint the background of its tiles in the whiteNoAlpha color.
     */
    class WhiteTileImageViewFactory : ImageViewFactory() {
        override fun createStillImageView(context: Context): SubsamplingScaleImageView {
            val view = super.createStillImageView(context)
            view.setTileBackgroundColor(ContextCompat.getColor(view.context, ColorResources.whiteNoAlpha))
            return view
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // From API 33 the typed getParcelable overload is used; older releases use the untyped
            // call and cast the result.
            val bundleItem: ImageItem? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable(IMAGE_ITEM_BUNDLE_KEY, ImageItem::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getParcelable(IMAGE_ITEM_BUNDLE_KEY) as ImageItem?
            }
            // imageItem is assigned only when the arguments hold an ImageItem under
            // IMAGE_ITEM_BUNDLE_KEY.
            if (bundleItem != null) {
                imageItem = bundleItem
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val theBinding = FragmentImageViewBinding.inflate(inflater, container, false)
        binding = theBinding
        val bigImageView = theBinding.bigImageView
        bigImageView.setImageViewFactory(WhiteTileImageViewFactory())

        bigImageView.setInitScaleType(BigImageView.INIT_SCALE_TYPE_FIT_CENTER)
        // When bigUrl is null or toUriOrNull gives null, no image is requested; smallUrl is not
        // used here.
        imageItem.bigUrl
            ?.toUriOrNull()
            ?.also {
                bigImageView.showImage(it)
            }

        // a tap hides a visible caption, otherwise it shows the caption again
        bigImageView.setOnClickListener {
            // consumed is non-null only when a live snackbar was found and dismissed, because let
            // then returns the Unit from clear(). A cleared or collected reference gives null, and
            // the caption is shown instead.
            val consumed = snackbarRef?.get()?.let { snackbar ->
                snackbar.dismiss()
                snackbarRef?.clear()
            }
            if (consumed == null) {
                updateCaptionBar(imageItem.caption)
            }
        }

        theBinding.closeButton.setOnClickListener {
            removeFragment()
        }

        return theBinding.root
    }

    fun updateCaptionBar(imageCaption: String?) {
        // Dismisses and forgets any current caption before building a new one, so only one caption
        // snackbar stays referenced. A null caption ends with no caption shown.
        snackbarRef?.get()?.dismiss()
        snackbarRef?.clear()
        if (imageCaption != null) {
            showCaptionBar(imageCaption)
        }
        // Shows the snackbar that showCaptionBar just stored. If the caption was blank or there
        // was no binding, snackbarRef was cleared above and nothing shows.
        snackbarRef?.get()?.show()
    }

    override fun onDestroyView() {
        // Stops any outstanding loads on the shared BigImageViewer loader before the binding is
        // released.
        BigImageViewer.imageLoader().cancelAll()
        binding = null
        super.onDestroyView()
    }

    fun showCaptionBar(imageCaption: String?) {
        // A snackbar is made only for a caption that is still non-blank after trim, as judged by
        // nonBlankOrNull. It is anchored to the binding root, so no snackbar is made while binding
        // is null.
        imageCaption?.let {
            it.trim()
                .nonBlankOrNull()
                ?.also { snackBarMessage ->
                    binding?.root?.let {
                        val captionSnackBar = Snackbar.make(it, snackBarMessage, Snackbar.LENGTH_INDEFINITE)
                        val snackView = captionSnackBar.view
                        snackView.setBackgroundColor(
                            ContextCompat.getColor(
                                snackView.context,
                                ColorResources.imageCaption_background
                            )
                        )
                        // set text max lines to 5
                        (snackView.findViewById<View>(MaterialR.id.snackbar_text) as TextView).maxLines = 5
                        // Only builds and stores the snackbar; updateCaptionBar is the caller that
                        // shows it.
                        snackbarRef = WeakReference(captionSnackBar)
                    }

                }
        }

    }

    override fun onStart() {
        super.onStart()
        // Shows the caption each time the fragment starts, replacing any earlier caption snackbar.
        updateCaptionBar(imageItem.caption)
    }

    companion object {
        const val IMAGE_ITEM_BUNDLE_KEY = "IMAGE_ITEM_BUNDLE_KEY"

        /**
         * Builds the fragment with the item in its arguments, where onCreate reads it.
         */
        fun newInstance(imageItem: ImageItem) =
                ImageViewFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable(IMAGE_ITEM_BUNDLE_KEY, imageItem)
                    }
                }
    }
}
