package articlelist;

import dk.jp.android.features.articleList.ArticleListFragment;

/**
 * Counterpart of ArticleListInjector for the fragment. ArticleListFragmentBinder sets its
 * jpTracking.
 */
public interface ArticleListFragmentInjector {
    void inject(ArticleListFragment articleListFragment);
}
