package articlelist;

import dk.jp.android.features.articleList.ArticleListFragment;

import app.util.AnalyticsFacade;

public abstract class ArticleListFragmentBinder {

    /**
     * A plain field write that must run before the fragment reads jpTracking.
     */
    public static void injectJpTracking(ArticleListFragment instance, AnalyticsFacade jpTracking) {
        instance.jpTracking = jpTracking;
    }
}
