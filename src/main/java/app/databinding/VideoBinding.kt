package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/** The views of res/layout/article_content_video.xml: a video or embed thumbnail in a clickable frame, and its caption. */
class VideoBinding private constructor(
    override val root: LinearLayout,
    val imgThumb: ImageView,
    val tvVideoCaption: TextView,
) : ViewBinding {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): VideoBinding {
            val root = inflater.inflate(R.layout.article_content_video, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): VideoBinding = VideoBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.img_thumb),
            rootView.findViewById(R.id.tv_video_caption),
        )
    }
}
