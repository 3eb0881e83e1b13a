package app.article.html

import android.text.style.BulletSpan

/** Makes a new span for each range a span is set on. */
interface SpanFactory {
    fun create(): Any
}

/** Bullets in the given colour, the same for every list item. */
class ConstantSpanFactory(private val color: Int) : SpanFactory {
    override fun create(): Any = BulletSpan(BULLET_GAP_WIDTH, color)

    private companion object {
        const val BULLET_GAP_WIDTH = 24
    }
}
