/*
 * Binds the main activity layout. inflate builds the DrawerLayout root with no parent, and the
 * constructor then looks up each child by id. The popup and the reading-list confirmation get
 * their own small bindings, which wrap views found inside the same root.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import dk.jp.android.R

/** View binding of res/layout/activity_article_list.xml (the main activity). */
class ActivityMainBinding private constructor(val root: DrawerLayout) {
    /**
     * All lookups run in the constructor, so a missing id fails when the binding is built, not on
     * first use.
     */
    val toolbar: MaterialToolbar = root.findViewById(R.id.toolbar)
    val messageContainer: FrameLayout = root.findViewById(R.id.message_container)
    val messageView: TextView = root.findViewById(R.id.message_view)
    val loadingView: ProgressBar = root.findViewById(R.id.loading_view)
    val searchView: SearchView = root.findViewById(R.id.search_view)
    val resultsView: View = root.findViewById(R.id.results_view)
    val navigationBottom: BottomNavigationView = root.findViewById(R.id.navigation_bottom)
    val anchorView: View = root.findViewById(R.id.anchor_view)
    /**
     * The pop_up view must be a MotionLayout and reading_list_added a TextView, because the
     * wrapping bindings take those types.
     */
    val popUpBinding = ReadingListPopUpBinding(root.findViewById(R.id.pop_up))
    val readingListBinding = ReadingListAddedBinding(root.findViewById(R.id.reading_list_added))

    companion object {
        // Inflates with no parent, so the caller must set root as the content view itself.
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_article_list, null, false) as DrawerLayout)
    }
}

/** View binding of res/layout/reading_list_pop_up.xml (the "added to reading list" popup). */
class ReadingListPopUpBinding(val root: MotionLayout) {
    val popUpCard: FrameLayout = root.findViewById(R.id.pop_up_card)
    val ivPopUp: ImageView = root.findViewById(R.id.iv_pop_up)
}

/** View binding of res/layout/reading_list_added.xml. */
class ReadingListAddedBinding(val root: TextView)
