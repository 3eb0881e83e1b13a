package app.image

import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.text.Html
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.lang.ref.WeakReference

/**
 * Loads the images of <img> tags in a TextView's html. Each image starts empty and fills in when
 * Glide has it, scaled to the view's width; the text is then laid out again.
 */
class ViewImageGetter(textView: TextView) : Html.ImageGetter {

    private val textViewRef = WeakReference(textView)

    override fun getDrawable(source: String?): Drawable {
        val holder = LevelListDrawable()
        val textView = textViewRef.get() ?: return holder
        if (source.isNullOrBlank()) return holder
        Glide.with(textView).load(source).into(object : CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                val view = textViewRef.get() ?: return
                val width = view.width.takeIf { it > 0 } ?: resource.intrinsicWidth
                val height = if (resource.intrinsicWidth > 0) resource.intrinsicHeight * width / resource.intrinsicWidth else resource.intrinsicHeight
                holder.addLevel(1, 1, resource)
                holder.setBounds(0, 0, width, height)
                holder.level = 1
                view.text = view.text
            }

            override fun onLoadCleared(placeholder: Drawable?) = Unit
        })
        return holder
    }
}
