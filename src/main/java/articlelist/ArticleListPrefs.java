package articlelist;

public abstract class ArticleListPrefs {

    /**
     * Same string as ArticleListSettings.lazyClassKeyName. Not final, so any code can reassign it.
     */
    public static String lazyClassKeyName = "dk.jp.android.features.articleList.a";

}
