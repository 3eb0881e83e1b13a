package articlelist;

public abstract class ArticleListSettings {

    /**
     * Same string as ArticleListPrefs.prefsName. Not final, so any code can reassign it.
     */
    public static String settingsName = "dk.jp.android.features.articleList.a";
}
