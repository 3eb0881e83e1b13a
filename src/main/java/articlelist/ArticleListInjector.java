package articlelist;

import dk.jp.android.features.articleList.ArticleListActivity;

/**
 * ArticleListBaseActivity.inject calls this at most once per activity, guarded by its injected
 * flag.
 */
public interface ArticleListInjector {
    void inject(ArticleListActivity articleListActivity);
}
