package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.appbar.MaterialToolbar
import dk.jp.android.R

/** View binding of res/layout/activity_article_list.xml (the main activity). */
class ActivityArticleListBinding private constructor(val root: DrawerLayout) {
    val toolbar: MaterialToolbar = root.findViewById(R.id.toolbar)
    val messageContainer: FrameLayout = root.findViewById(R.id.message_container)
    val messageView: TextView = root.findViewById(R.id.message_view)
    val loadingView: ProgressBar = root.findViewById(R.id.loading_view)
    val searchView: SearchView = root.findViewById(R.id.search_view)
    val resultsView: View = root.findViewById(R.id.results_view)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityArticleListBinding =
            ActivityArticleListBinding(inflater.inflate(R.layout.activity_article_list, null, false) as DrawerLayout)
    }
}
