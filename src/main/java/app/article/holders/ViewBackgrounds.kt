package app.article.holders

import android.graphics.Color
import android.view.View
import java.util.Random

/**
 * Utility function to set a random background color.
 */
fun View.setRandomBackground(alpha: Int): View {
    // Each channel is drawn from 0 to 255; alpha must also be within 0..255.
    Random().let {
        setBackgroundColor(Color.argb(alpha, it.nextInt(256), it.nextInt(256), it.nextInt(256)))
    }
    return this
}
