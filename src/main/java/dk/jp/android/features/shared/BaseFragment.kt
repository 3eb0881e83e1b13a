/*
 * A base for fragments that attach with a locale-adjusted context and can reach their host as an
 * ArticleListActivity.
 */
package dk.jp.android.features.shared

import android.content.Context
import androidx.fragment.app.Fragment
import app.util.applyLocaleContext
import dk.jp.android.features.articleList.ArticleListActivity

open class BaseFragment : Fragment() {
    override fun onAttach(context: Context) {
        super.onAttach(context.applyLocaleContext())
    }

    /**
     * Worked out on each access; null before attach, after detach, or when the host is some other
     * activity.
     */
    val articleListActivity: ArticleListActivity?
        get() {
            return activity as? ArticleListActivity
        }
}
