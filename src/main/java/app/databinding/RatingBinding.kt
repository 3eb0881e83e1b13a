/*
 * Wraps the review layout's root and eleven child views: six star images and their container, the
 * sections RecyclerView and three text views. inflate builds the layout and passes it to bind,
 * which does every id lookup once, so later code reaches each view through a field.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/** The views of res/layout/article_content_review.xml: a review box: stars, rating type, title, teaser and its sections. */
class RatingBinding private constructor(
    override val root: LinearLayout,
    val star1: ImageView,
    val star2: ImageView,
    val star3: ImageView,
    val star4: ImageView,
    val star5: ImageView,
    val star6: ImageView,
    val sectionsList: RecyclerView,
    val starsContainer: LinearLayout,
    val tvRatingType: TextView,
    val tvTitle: TextView,
    val tvTeaser: TextView,
) : ViewBinding {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): RatingBinding {
            val root = inflater.inflate(R.layout.article_content_review, parent, false)
            // With attachToParent true and a null parent, the view is built but left unattached;
            // the safe call makes that a no-op rather than a crash.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): RatingBinding = RatingBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.star1),
            rootView.findViewById(R.id.star2),
            rootView.findViewById(R.id.star3),
            rootView.findViewById(R.id.star4),
            rootView.findViewById(R.id.star5),
            rootView.findViewById(R.id.star6),
            rootView.findViewById(R.id.sections_list),
            rootView.findViewById(R.id.stars_container),
            rootView.findViewById(R.id.tv_rating_type),
            rootView.findViewById(R.id.tv_title),
            rootView.findViewById(R.id.tv_teaser),
        )
    }
}
