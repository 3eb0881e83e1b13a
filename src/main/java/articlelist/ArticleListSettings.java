package articlelist;

public abstract class ArticleListSettings {

    /**
     * Same string as ArticleListPrefs.lazyClassKeyName. Not final, so any code can reassign it.
     */
    public static String lazyClassKeyName = "dk.jp.android.features.articleList.a";
}
