/*
 * Binds one front-page article into a list row whose layout varies by ArticleListLayoutType, then
 * wires its click. bind reads colours and text from the article's nativeAppDesign and markers and
 * fills only the views the current layout contains, since most lookups tolerate a missing view. It
 * then calls bindImage and sets the title. Marker icons are looping animated vector drawables
 * started through applyAnimation, which holds each ImageView only weakly. The companion keeps one
 * click throttle shared by every holder, plus the thumbnail and navigation helpers, which take the
 * holder as an explicit parameter.
 */
package app.frontpage.articlelist

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import dk.jp.android.BuildFlags
import dk.jp.android.R.color as ColorResources
import dk.jp.android.R.dimen as DimenRes
import dk.jp.android.R.drawable as DrawableRes
import dk.jp.android.R.id as Ids
import articlelist.ArticleListLayoutType
import app.frontpage.blockheader.BaseBlockViewHolder
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import databinding.ArticleListItemBinding
import dk.jp.android.entities.frapi.frontpage.article.FRAPIArticle
import dk.jp.android.entities.frapi.frontpage.article.Markers
import dk.jp.android.entities.frapi.frontpage.article.NativeAppDesign
import dk.jp.common.JPLog
import app.image.loadImage
import article.read.ReadArticleTrackerHolder
import app.util.toVisibility
import app.util.CodeThrottle
import app.util.openArticleById
import app.util.openUriIfOnline
import app.util.parseColorOrNull
import java.lang.ref.WeakReference

/**
 * When showStyledTitle is false, the title is styled without read state and the read tracker is
 * never queried during bind.
 */
class ArticleViewHolder(view: View, private val showStyledTitle: Boolean = true) :
    BaseBlockViewHolder(view) {

    /**
     * A tracker is obtained per holder from the application context and is consulted only in bind
     * when showStyledTitle is true.
     */
    private val readHistory = ReadArticleTrackerHolder(itemView.context.applicationContext).tracker
    /**
     * Resolved once against the view's theme at construction; it is the default tint for marker
     * animations when the article supplies no usable title colour.
     */
    private val animationMarkerColor: Int =
        ResourcesCompat.getColor(
            view.resources,
            ColorResources.animation_marker_color,
            view.context.theme
        )

    /**
     * Each layout type fills a different set of views, so the branches must stay in step with the
     * layouts. Image binding, the click listener and the title always run last, whatever the type.
     */
    fun bind(
        article: FRAPIArticle,
        articleListContentLayoutType: ArticleListLayoutType
    ) {
        // Tells the RecyclerView not to reuse this holder's view for another position, so
        // visibilities set here are never carried into a different article.
        setIsRecyclable(false)
        val articleId: Int? = article.id
        val link: String? = article.link
        // Read once here and captured by the click listener further down, so a click always acts
        // on the values from this bind.
        val openExternally: Boolean = article.openExternally()

        //title
        val tvTitle = itemView.findViewById<TextView?>(Ids.tv_title)
        val tvTeaser = itemView.findViewById<TextView?>(Ids.tv_teaser)
        val nativeAppDesign: NativeAppDesign? = article.nativeAppDesign
        //text color from the native app design
        val colorInt: Int? = nativeAppDesign?.titleFontColor?.let(::parseColorOrNull)
        if (tvTeaser != null) {
            val nativeAppTeaser = article.nativeAppDesign?.nativeAppTeaser
            tvTeaser.text = nativeAppTeaser
            // Null, empty or whitespace-only teasers hide the view rather than leave an empty
            // line.
            tvTeaser.visibility = (!nativeAppTeaser.isNullOrBlank()).toVisibility()
            if (colorInt != null) {
                tvTeaser.setTextColor(colorInt)
            }
        }

        when (articleListContentLayoutType) {
            ArticleListLayoutType.MOST_READ_FRAPI_ARTICLE -> {
                // Only the most-read layout is read through view binding; the other branches look
                // views up by id.
                val binding = ArticleListItemBinding.bind(itemView)
                //Most read rank numbers
                val tvRank = binding.tvMostReadRank
                // A null ranking sets null text, so the rank view appears empty.
                tvRank.text = article.mostReadRanking?.toString()
                article.nativeAppDesign?.mostReadRankColor?.let(::parseColorOrNull)?.let {
                    tvRank.setTextColor(it)
                }
                //relative time
                val tvRelativeTime = binding.tvRelativeTime
                tvRelativeTime.text = article.relativeTime
                //time color
                if (colorInt != null) {
                    tvRelativeTime.setTextColor(colorInt)
                }
                //background color
                itemView.setBackgroundColor(article.backgroundColor)
                }
            else -> {
                //latest news - separator and publish date
                when (articleListContentLayoutType) {
                    ArticleListLayoutType.LATEST_NEWS_FRAPI_ARTICLE -> {
                        val latestNewsDelimiter =
                            itemView.findViewById<View>(Ids.latest_news_delimiter)
                        article.nativeAppDesign?.listSeparatorColor?.let(::parseColorOrNull)?.let {
                            latestNewsDelimiter.setBackgroundColor(it)
                        }
                        val tvPublishDate =
                            itemView.findViewById<TextView>(Ids.tv_publish_date)
                        if (colorInt != null) {
                            tvPublishDate.setTextColor(colorInt)
                        }
                        tvPublishDate?.text = article.time
                    }
                    // color and animation for DAILY_LIVE_CONTENT_ARTICLE
                    ArticleListLayoutType.DAILY_LIVE_CONTENT_ARTICLE -> {
                        if (colorInt != null) {
                            itemView.findViewById<TextView?>(Ids.daily_live_content_string)
                                ?.setTextColor(colorInt)
                        }
                        itemView.findViewById<ImageView?>(Ids.daily_live_content_animation)
                            ?.let {
                                // Uses the title colour as the animation tint when present,
                                // otherwise the theme's animation marker colour.
                                animateMarker(
                                    WeakReference(it),
                                    DrawableRes.anim_marker_daily_live_content,
                                    colorInt
                                )
                            }
                    }
                    else -> { // do nothing
                    }
                }
                //markers - breaking, impact or live
                val breakingMarker: View? = itemView.findViewById(Ids.include_breaking_marker)
                val liveMarker: View? = itemView.findViewById(Ids.include_live_marker)
                val impactMarker: View? = itemView.findViewById(Ids.iv_impact_marker)
                val impactMarginView: View? = itemView.findViewById(Ids.view_margin_impact_marker)

                val crossPublishedMarkers: View? =
                    itemView.findViewById(Ids.include_crosspublished_markers)
                val textMarker: TextView? = itemView.findViewById(Ids.tv_text_marker)
                val finansMarkerCardView: CardView? = itemView.findViewById(Ids.cv_finansmarker)
                val finansExternalLinkImg: ImageView? =
                    itemView.findViewById(Ids.iv_finans_external_link)
                val externalLinkImg: ImageView? = itemView.findViewById(Ids.iv_external_link)

                //Locked Article
                val lockedArticleIndicator: TextView? =
                    itemView.findViewById(Ids.locked_article_indicator)
                // The visibility value comes straight from the article, so the locked rule lives
                // on FRAPIArticle.
                lockedArticleIndicator?.visibility = article.lockedArticleVisibilityOnLists()

                //background
                itemView.setBackgroundColor(article.backgroundColor)

                val markers: Markers? = article.markers
                // Priority is breaking, then impact (only when the build flag is on), then live,
                // then none; exactly one branch runs. If markers is null, none of these views are
                // touched and they keep the layout's visibility.
                markers?.run {
                    if (breakingNews == true) {
                        breakingMarker?.visibility = View.VISIBLE
                        liveMarker?.visibility = View.GONE
                        impactMarker?.visibility = View.GONE
                        impactMarginView?.visibility = View.GONE
                        breakingMarker?.findViewById<ImageView>(Ids.breaking_animation)?.let {
                            applyAnimation(WeakReference(it), DrawableRes.anim_marker_breaking)
                        }
                        if (colorInt != null) {
                            breakingMarker?.run {
                                findViewById<TextView>(Ids.marker_breaking_string)?.setTextColor(
                                    colorInt
                                )
                            }
                        }
                    } else if (BuildFlags.contentSourceImpactEnabled && contentSourceImpact == true) {
                        breakingMarker?.visibility = View.GONE
                        liveMarker?.visibility = View.GONE
                        impactMarker?.visibility = View.VISIBLE
                        // INVISIBLE rather than GONE keeps the margin view's space next to the
                        // impact icon.
                        impactMarginView?.visibility = View.INVISIBLE
                    } else if (liveBlog == true) {
                        breakingMarker?.visibility = View.GONE
                        impactMarker?.visibility = View.GONE
                        impactMarginView?.visibility = View.GONE
                        liveMarker?.visibility = View.VISIBLE
                        liveMarker?.findViewById<ImageView>(Ids.live_animation)?.let {
                            applyAnimation(WeakReference(it), DrawableRes.anim_marker_live)
                        }
                        if (colorInt != null) {
                            liveMarker?.run {
                                findViewById<TextView>(Ids.marker_live_string)?.setTextColor(
                                    colorInt
                                )
                            }
                        }

                    } else {
                        breakingMarker?.visibility = View.GONE
                        liveMarker?.visibility = View.GONE
                        impactMarker?.visibility = View.GONE
                        impactMarginView?.visibility = View.GONE
                    }
                }

                //markers - partner content or FinansMarker
                //Finansmarker
                if (markers?.contentSourceFinans == true && openExternally) {
                    crossPublishedMarkers?.visibility = View.VISIBLE
                    externalLinkImg?.visibility = View.GONE
                    finansMarkerCardView?.visibility = View.VISIBLE
                    finansExternalLinkImg?.visibility = View.VISIBLE
                    textMarker?.visibility = View.GONE
                } else {
                    val markerDisplayName = article.nativeAppDesign?.markerDisplayName
                    if (!markerDisplayName.isNullOrBlank()) {
                        crossPublishedMarkers?.visibility = View.VISIBLE
                        // In the text-marker case, the external link icon shows only when the
                        // article opens outside the app.
                        externalLinkImg?.visibility = openExternally.toVisibility()
                        finansMarkerCardView?.visibility = View.GONE
                        finansExternalLinkImg?.visibility = View.GONE
                        textMarker?.visibility = View.VISIBLE
                        textMarker?.text = markerDisplayName

                        val colorText =
                            article.nativeAppDesign?.markerFontColor?.let(::parseColorOrNull)
                                ?: Color.BLACK
                        textMarker?.setTextColor(colorText)
                        val gradientDrawable =
                            textMarker?.background as? GradientDrawable?
                        val gdWithDefaultTint = gradientDrawable?.mutate() as? GradientDrawable?
                        if (textMarker != null && gdWithDefaultTint != null) {
                            val strokeSize =
                                textMarker.resources.getDimensionPixelSize(DimenRes.text_marker_stroke_size)

                            val markerBackgroundColor =
                                article.nativeAppDesign?.markerBackgroundColor?.let(::parseColorOrNull)
                                    ?: Color.TRANSPARENT
                            val markerBorderColor =
                                article.nativeAppDesign?.markerBorderColor?.let(::parseColorOrNull)
                                    ?: Color.TRANSPARENT
                            gdWithDefaultTint.setStroke(strokeSize, markerBorderColor)
                            gdWithDefaultTint.setColor(markerBackgroundColor)
                        }
                    } else {
                        crossPublishedMarkers?.visibility = View.GONE
                        externalLinkImg?.visibility = View.GONE
                        finansMarkerCardView?.visibility = View.GONE
                        finansExternalLinkImg?.visibility = View.GONE
                        textMarker?.visibility = View.GONE
                    }
                }
            }
        }
        bindImage(article, articleListContentLayoutType)


        // The listener is replaced on each bind and forwards to the static openArticle with this
        // holder.
        itemView.setOnClickListener {
            openArticle(openExternally, link, articleId, this, it)
        }

        if (showStyledTitle) {
            // With styling on and a null id, neither the title text nor the teaser's activated
            // state is set in this bind.
            articleId?.let { id ->
                val isRead = readHistory.isArticleRead(id.toString())
                // The teaser's activated state mirrors whether the tracker reports this id as
                // read.
                tvTeaser?.isActivated = isRead
                tvTitle?.text = article.getStyledTitle(isRead)
            }
        } else {
            tvTitle?.text = article.getStyledTitle()
        }



    }

    /**
     * Does nothing when the layout has no img_thumb view, which also leaves any video indicator
     * untouched.
     */
    fun bindImage(
        article: FRAPIArticle,
        articleListContentLayoutType: ArticleListLayoutType
    ) {

        //thumb
        val imageThumb = itemView.findViewById<ImageView?>(Ids.img_thumb)
        if (imageThumb != null) {
            //video indicator
            val ivVideoIndicator: ImageView? = itemView.findViewById(Ids.video_indicator)
            // Always hidden whenever a thumbnail view exists; no branch here shows it.
            ivVideoIndicator?.visibility = View.GONE
            //nativeAppUrls
            val url: String? = when (articleListContentLayoutType) {
                ArticleListLayoutType.TOP_FRAPI_ARTICLE -> {
                    article.image?.nativeAppUrls?.small
                }
                else -> {
                    article.image?.nativeAppUrls?.thumb
                }
            }

            loadThumbnail(article, imageThumb, url)
        }


    }

    /**
     * The drawable is tinted, given an end callback that restarts it, attached to the view and
     * started. The callback reaches the view only through the WeakReference, so it does not keep a
     * detached view alive.
     */
    private fun applyAnimation(
        ref: WeakReference<ImageView>,
        animationId: Int,
        animationColor: Int = animationMarkerColor
    ) {
        // A cleared reference or a null create result skips all setup, leaving the view's current
        // image as is.
        ref.get()?.context?.let {
            AnimatedVectorDrawableCompat.create(it, animationId)
                ?.let { animatedDrawableCompat ->
                    animatedDrawableCompat.setTint(animationColor)
                    animatedDrawableCompat.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                        // restart the animation when it ends so it keeps looping
                        override fun onAnimationEnd(drawable: Drawable) {
                            ref.get()?.apply {
                                // The restart is posted to the view's queue, running after the end
                                // callback returns, and is skipped once the view has been
                                // collected.
                                post { animatedDrawableCompat.start() }
                            }
                        }
                    })
                    ref.get()?.apply {
                        setImageDrawable(animatedDrawableCompat)
                    }

                    // A freshly created drawable is normally not running, so this starts the first
                    // cycle that the end callback then repeats.
                    if (!animatedDrawableCompat.isRunning()) {
                        animatedDrawableCompat.start()
                    }
                }
        }
    }

    /**
     * Picks the tint: the given colour when non-null, otherwise applyAnimation's default of
     * animationMarkerColor.
     */
    private fun animateMarker(
        ref: WeakReference<ImageView>,
        markerAnimationId: Int,
        colorInt: Int?
    ) {
        colorInt?.let {
            applyAnimation(ref, markerAnimationId, it)

        } ?: applyAnimation(ref, markerAnimationId)
    }


    companion object {

        /**
         * A single instance in the companion, so clicks on every row of every list go through the
         * same 800L throttle.
         */
        private var clickDebouncer = CodeThrottle(800L)

        /**
         * The placeholder is chosen by an exact float match on width divided by height. For
         * example, aspectWidth 16 and aspectHeight 9 give 1.7777778f and the 16x9 placeholder, 5
         * and 3 give 1.6666666f, and 4 and 3 give 1.3333334f.
         */
        private fun loadThumbnail(article: FRAPIArticle, imageThumb: ImageView, url: String?) {
            // Any exception while computing the ratio is logged to Crashlytics and treated as no
            // ratio, giving the default placeholder.
            val aspectRatio: Float? = try {
                val width = article.image?.nativeAppUrls?.aspectWidth
                val height = article.image?.nativeAppUrls?.aspectHeight
                if (width != null && height != null) {
                    // A height of zero does not throw here, because float division yields Infinity
                    // or NaN, which matches no case and falls to the default.
                    width.toFloat() / height.toFloat()
                } else {
                    null
                }
            } catch (e: Exception) {
                JPLog.logCrash(Firebase.crashlytics, "FRAPIArticleHolder", e, "")
                null
            }
            val placeholderRes: Int = when (aspectRatio) {
                1.7777778f -> DrawableRes.image_placeholder_16x9
                1.6666666f -> DrawableRes.image_placeholder_5x3
                1.3333334f -> DrawableRes.image_placeholder_4x3
                1.0f -> DrawableRes.image_placeholder_1x1
                else -> DrawableRes.image_placeholder_default
            }
            // url may be null; the placeholder choice is independent of which URL was picked.
            imageThumb.loadImage(url, placeholderRes = placeholderRes)
        }

        /**
         * A companion function, so the holder is passed in to reach its context; the view
         * parameter is accepted but not read.
         */
        private fun openArticle(
            openExternally: Boolean,
            link: String?,
            articleId: Int?,
            holder: ArticleViewHolder,
            view: View
        ) {
            clickDebouncer.throttle {
                // External articles open their link through openUriIfOnline and internal ones open
                // by id as a string. A null link or id makes the click do nothing.
                if (openExternally) {
                    link?.let { openUriIfOnline(holder.itemView.context, it) }
                } else {
                    articleId?.let {
                        openArticleById(
                            holder.itemView.context, articleId.toString()
                        )
                    }
                }
            }
        }
    }

}
