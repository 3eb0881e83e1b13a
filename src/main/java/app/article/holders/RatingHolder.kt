/*
 * Renders a review block: nested content sections in their own list, a star rating from 0 to 6,
 * and rating type, title and teaser texts. Each of these parts is hidden when it is empty. The
 * sections list gets a fresh ArticleContentAdapter on each bind, and unbind pauses that adapter's
 * holders. The holder also marks itself non-recyclable when bound.
 */
package app.article.holders

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import app.article.viewmodel.ArticleContentAdapter
import app.content.items.ContentInterface
import app.content.items.ReviewContentItem
import app.databinding.RatingBinding
import dk.jp.android.R.drawable as DrawableRes

class RatingHolder(view: View) : ArticleContentHolder(view) {

    private val binding = RatingBinding.bind(itemView)

    private var minRating = 0

    private val maxRating = 6

    private val starViews: List<ImageView>
        get() = listOf(
            binding.star1,
            binding.star2,
            binding.star3,
            binding.star4,
            binding.star5,
            binding.star6
        )

    /**
     * The content must be a ReviewContentItem; the unchecked cast throws for any other type.
     */
    override fun bindContent(content: ContentInterface) {

        setIsRecyclable(false)

        (content as ReviewContentItem).also {

            binding.sectionsList.also { sl ->
                if (it.sections.isNullOrEmpty()) {
                    sl.visibility = View.GONE
                } else {
                    sl.visibility = View.VISIBLE
                    sl.layoutManager = LinearLayoutManager(itemView.context)
                    // A new adapter and layout manager are created on every bind, and only the
                    // ContentInterface entries of sections are shown.
                    sl.adapter = ArticleContentAdapter()
                    (sl.adapter as ArticleContentAdapter).updateContent(itemView.context, it.sections.orEmpty().filterIsInstance<ContentInterface>())
                }
            }

            // A rating that is not an integer or lies outside 0..6 hides the stars. Otherwise the
            // first r stars are set and the last 6 - r unset, so a rating of 4 gives four set and
            // two unset stars, and 0 leaves all six unset.
            it.rating?.toIntOrNull()?.takeIf { i -> (minRating..maxRating).contains(i) }.also { r ->
                if (r == null) {
                    binding.starsContainer.visibility = View.GONE
                } else {
                    binding.starsContainer.visibility = View.VISIBLE
                    starViews.also { views ->
                        views.take(r).forEach { view ->
                            view.setImageResource(DrawableRes.ic_rating_star_set)
                        }
                        views.takeLast(maxRating - r).forEach { view ->
                            view.setImageResource(DrawableRes.ic_rating_star_unset)
                        }
                    }
                }
            }

            binding.tvRatingType.text = it.ratingType
            binding.tvRatingType.visibility = if (it.ratingType.isNullOrBlank()) {
                View.GONE
            } else {
                View.VISIBLE
            }

            binding.tvTitle.text = it.title
            binding.tvTitle.visibility = if (it.title.isNullOrBlank()) {
                View.GONE
            } else {
                View.VISIBLE
            }

            binding.tvTeaser.text = it.teaser
            binding.tvTeaser.visibility = if (it.teaser.isNullOrBlank()) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }
    }

    override fun unbind() {
        (binding.sectionsList.adapter as? ArticleContentAdapter)?.pauseHolders()
    }
}
