package articlelist;

import dk.jp.android.features.articleList.ArticleListFragment;

import app.util.AnalyticsFacade;

public abstract class ArticleListFragmentBinder {

    /**
     * A plain field write that must run before the fragment reads analyticsFacade.
     */
    public static void injectFragmentDependency(ArticleListFragment instance, AnalyticsFacade dependency) {
        instance.jpTracking = dependency;
    }
}
