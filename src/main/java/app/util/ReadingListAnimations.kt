/*
 * Shows two bottom-navigation animations from a coroutine: the reading-list popup and a fade of
 * the reading-list layout. Both functions use the same pattern. Work is launched on the main
 * dispatcher inside `coroutineScope`, and `suspendCancellableCoroutine` is resumed right after the
 * animation is started. The caller therefore continues once the animation has begun, not when it
 * finishes. If the suspension is cancelled with a cause, that cause is logged to Crashlytics.
 */
package app.util

import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.get
import app.databinding.ActivityMainBinding
import app.image.loadImage
import dk.jp.android.R
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.common.JPLog
import kotlin.coroutines.resume
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Shows the "added to reading list" popup above the reading list item of the bottom navigation
 * and runs its MotionLayout transition.
 */
suspend fun ActivityMainBinding.showReadingListPopup(
    newArticleThumbnail: String?
) {
    coroutineScope {
        // The launched child runs on Main and resumes this continuation itself; `coroutineScope`
        // also waits for that child before returning.
        suspendCancellableCoroutine { continuation ->
            launch(Dispatchers.Main) {
                // The lookup can throw if the bottom navigation has no child at index 0; that
                // failure is logged and treated like a missing item.
                val view = try {
                    navigationBottom[0].findViewById<View>(R.id.navigation_bottom_reading_list)
                } catch (e: Exception) {
                    JPLog.logCrash(Firebase.crashlytics, "ActivityMainBinding", e.fillInStackTrace(), "")
                    null
                }
                // Without the target item there is nowhere to place the popup, so the caller is
                // resumed and nothing is shown.
                if (view == null) {
                    continuation.resume(Unit)
                    return@launch
                }
                if (newArticleThumbnail != null) {
                    popUpBinding.ivPopUp.loadImage(newArticleThumbnail)
                } else {
                    popUpBinding.ivPopUp.setImageDrawable(
                        AppCompatResources.getDrawable(root.context, R.drawable.ic_article_reading_list_added_no_image)
                    )
                }

                // Horizontal centre of the reading list item, used to centre the popup on it.
                val popupViewTargetX = view.left + ((view.right - view.left) / 2.0).roundToInt()
                // These sizes come from the card's last layout pass; if it has not been laid out
                // yet, both are 0.
                val popupWidth = popUpBinding.popUpCard.width
                val popupHeight = popUpBinding.popUpCard.height
                // Left edge that centres the card on the item, e.g. item left 300, right 420 gives
                // target 360; card width 200 gives positionX 260.
                val positionX = popupViewTargetX - (popupWidth / 2.0).roundToInt()
                val marginPx =
                    root.resources.getDimension(R.dimen.margin_small)
                // Offset relative to `anchorView` that places the card's bottom one small margin
                // above the bottom navigation, e.g. 1800 - 0 - round(8 + 120) = 1672.
                val positionY =
                    navigationBottom.top - anchorView.top - (marginPx + popupHeight).roundToInt()

                // The margins computed above are relative to `anchorView`'s top-left, because both
                // constraints point at it.
                val params = popUpBinding.root.layoutParams as ConstraintLayout.LayoutParams
                params.topToTop = anchorView.id
                params.leftToLeft = anchorView.id
                params.leftMargin = positionX
                params.topMargin = positionY
                val motionLayout = popUpBinding.root
                motionLayout.requestLayout()
                // Resetting to the start state first makes the transition play again each time,
                // even if the previous popup ended in the end state.
                motionLayout.jumpToState(R.id.article_reading_list_added_start)
                motionLayout.enableTransition(
                    R.id.article_reading_list_added_transition_start,
                    true
                )
                motionLayout.enableTransition(
                    R.id.article_reading_list_added_transition_end,
                    true
                )
                motionLayout.transitionToState(R.id.article_reading_list_added_end)
                // Resuming here ends the suspension while the transition is still running.
                continuation.resume(Unit)
            }
            continuation.invokeOnCancellation { t ->
                if (t != null) {
                    JPLog.logCrash(Firebase.crashlytics, "ActivityMainBinding", t.fillInStackTrace())
                }
            }
        }
    }
}

/**
 * Fades `readingListBinding.root` in over 750 ms, waits 500 ms, fades it out over 750 ms, and then
 * sets it to GONE, so roughly 2 s in all. The caller is resumed as soon as the first fade starts.
 */
suspend fun ActivityMainBinding.fadeInLayout() {
    coroutineScope {
        suspendCancellableCoroutine { continuation ->
            launch(Dispatchers.Main) {
                // Alpha is set to 0 before the view is made VISIBLE, so the view never appears at
                // full opacity before the fade begins.
                val view = readingListBinding.root.apply {
                    alpha = 0f
                    visibility = View.VISIBLE
                    requestLayout()
                }
                view.animate()
                    .alpha(1f)
                    .setDuration(750)
                    .withEndAction {
                        // The fade-out is chained from the fade-in's end action, so it starts only
                        // after the view reaches full alpha.
                        view.animate()
                            .alpha(0f)
                            .setDuration(750)
                            .withEndAction{
                                view.visibility = View.GONE
                            }
                            .setStartDelay(500)
                            .start()
                    }.start()
                continuation.resume(Unit)
            }
            continuation.invokeOnCancellation { t ->
                if (t != null) {
                    JPLog.logCrash(Firebase.crashlytics, "ActivityMainBinding", t.fillInStackTrace())
                }
            }
        }
    }
}
