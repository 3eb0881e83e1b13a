package dk.jp.android.features.articleList.stickyHeader

import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

/**
 * Draws the header of the block that is at the top of the list over the list, so the current block
 * stays named while scrolling. The next block's header pushes it up as it arrives.
 */
class StickyHeaderItemDecoration(
    private val recyclerViewReference: WeakReference<RecyclerView>,
    private val listener: StickyHeaderInterface,
) : RecyclerView.ItemDecoration() {

    private var currentHeader: View? = null
    private var currentHeaderPosition = RecyclerView.NO_POSITION
    private var currentHeaderLayout = 0

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        if (listener.hasPendingUpdate()) {
            dropHeader()
        }
        val topChild = parent.getChildAt(0) ?: return
        val topChildPosition = parent.getChildAdapterPosition(topChild)
        if (topChildPosition == RecyclerView.NO_POSITION || listener.isEmpty()) {
            return
        }

        val headerPosition = listener.findHeaderPosition(topChildPosition)
        if (headerPosition == -1) {
            currentHeader?.let { listener.bindHeader(WeakReference(it), -1) }
            dropHeader()
            return
        }

        val header = getHeaderView(headerPosition, parent)
        val childInContact = getChildInContact(parent, header.bottom, headerPosition)
        val pushedBy = childInContact?.takeIf { listener.isBlockHeader(parent.getChildAdapterPosition(it)) }
        c.save()
        // The arriving header moves this one up by the part of it that they overlap.
        c.translate(0f, pushedBy?.let { (it.top - header.height).toFloat() } ?: 0f)
        header.draw(c)
        c.restore()
    }

    /**
     * The header view is built once per header position and reused while that block is on top.
     */
    private fun getHeaderView(headerPosition: Int, parent: RecyclerView): View {
        val layout = listener.getHeaderLayout(headerPosition)
        val cached = currentHeader
        if (cached != null && headerPosition == currentHeaderPosition && layout == currentHeaderLayout) {
            return cached
        }
        val header = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        listener.bindHeader(WeakReference(header), headerPosition)
        header.setBackgroundColor(listener.getHeaderBackgroundColor(headerPosition))
        header.applyTextColor(listener.getHeaderTextColor(headerPosition))
        measureAndLayout(parent, header)
        currentHeader = header
        currentHeaderPosition = headerPosition
        currentHeaderLayout = layout
        return header
    }

    /**
     * The row below the header's bottom edge, skipping the header's own row.
     */
    private fun getChildInContact(parent: RecyclerView, contactPoint: Int, headerPosition: Int): View? {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position > headerPosition && child.top <= contactPoint && child.bottom > contactPoint) {
                return child
            }
        }
        return null
    }

    /**
     * The header is as wide as the list and as high as its content.
     */
    private fun measureAndLayout(parent: RecyclerView, header: View) {
        val widthSpec = ViewGroup.getChildMeasureSpec(
            View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY),
            parent.paddingLeft + parent.paddingRight,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        header.measure(widthSpec, heightSpec)
        header.layout(0, 0, header.measuredWidth, header.measuredHeight)
    }

    private fun View.applyTextColor(color: Int) {
        when (this) {
            is TextView -> setTextColor(color)
            is ViewGroup -> for (i in 0 until childCount) getChildAt(i).applyTextColor(color)
        }
    }

    private fun dropHeader() {
        currentHeader = null
        currentHeaderPosition = RecyclerView.NO_POSITION
        currentHeaderLayout = 0
    }

    /**
     * Forgets the drawn header, so the next frame builds it from the current content.
     */
    fun reset() {
        dropHeader()
        recyclerViewReference.get()?.invalidate()
    }
}
