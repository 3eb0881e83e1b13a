/*
 * Hilt entry point in the activity component. ArticleListBaseActivity.inject casts its component
 * to this interface to inject an ArticleListActivity.
 */
package articlelist;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dk.jp.android.features.articleList.ArticleListActivity;

@EntryPoint
@InstallIn(ActivityComponent.class)
public interface ArticleListInjector {
    void inject(ArticleListActivity articleListActivity);
}
