package databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import dk.jp.android.R

/** The views of res/layout/article_list_job_ad.xml. */
class JobAdBinding private constructor(
    val title: TextView,
    val imgJob: ImageView,
    val clickArea: View,
) {
    companion object {
        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): JobAdBinding = JobAdBinding(
            rootView.findViewById(R.id.title),
            rootView.findViewById(R.id.img_job),
            rootView.findViewById(R.id.click_area),
        )
    }
}
