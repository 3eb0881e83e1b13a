/*
 * A frame that shows a JPWebView handed to it as an AdContainer. setRecyclerViewViewStorageView
 * moves that view into the binding's root, replacing any earlier JPWebView, sizes it for the
 * current orientation and pins it to all four edges. getRecyclerViewViewStorageViewInterface finds
 * it again by id. bind does nothing, so everything shown comes from the handed-over view.
 */
package dk.jp.android.features.webContent

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.children
import app.util.removeFromParent
import recyclerviewviewstorage.AdContainer
import recyclerviewviewstorage.BannerContent
import recyclerviewviewstorage.ContentView
import recyclerviewviewstorage.ViewState
import dk.jp.android.R.id as Ids
import databinding.WebContentFrameBinding

class JPWebContentFrame @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr), ContentView {
    /**
     * The inflated layout is attached to this frame, and its root is the ConstraintLayout that
     * receives the web view.
     */
    private val binding = WebContentFrameBinding.inflate(LayoutInflater.from(context), this, true)

    override fun bind(
        content: BannerContent?,
        viewState: ViewState
    ) {}

    override fun setRecyclerViewViewStorageView(recyclerViewViewStorageViewInterface: AdContainer) {
        val container = binding.root
        // Any other AdContainer type is ignored, and the container is left unchanged.
        val view = recyclerViewViewStorageViewInterface as? JPWebView
        if (view != null) {
            // Remove previous web views if any exist
            if (container.childCount > 0) {
                // Only JPWebView children are removed; other children of the container stay.
                container.children.forEach {
                    val previousChild = it as? JPWebView
                    if (previousChild != null) {
                        previousChild.removeFromParent()
                    }
                }
            }

            // Remove view in case it is already attached
            view.removeFromParent()

            // The width is always MATCH_PARENT; only the height and the minimum height come from
            // the view's size for the current orientation.
            val size = view.getSizeForOrientation(container.resources.configuration.orientation)
            view.minimumHeight = size.minHeight
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, size.layoutHeight)

            // Constrain the view to all edges of the parent
            val constraints = ConstraintSet()
            constraints.apply {
                // Cloning first keeps the container's existing constraints, the view's among them,
                // and the four edges are added on top of them.
                clone(container)
                // The constraints are keyed by view.id, so they only take hold if the web view has
                // an id.
                connect(view.id, ConstraintSet.START, container.id, ConstraintSet.START)
                connect(view.id, ConstraintSet.END, container.id, ConstraintSet.END)
                connect(view.id, ConstraintSet.TOP, container.id, ConstraintSet.TOP)
                connect(view.id, ConstraintSet.BOTTOM, container.id, ConstraintSet.BOTTOM)
            }
            // Writes the constraints onto the container's children and lays them out again.
            constraints.applyTo(container)
        }
    }

    /**
     * Searches the whole tree under the root for the fixed id web_content_webview, and returns
     * null when no view has it.
     */
    override fun getRecyclerViewViewStorageViewInterface(): JPWebView? {
        return binding.root.findViewById(Ids.web_content_webview)
    }
}
