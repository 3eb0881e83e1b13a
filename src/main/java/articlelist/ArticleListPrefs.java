package articlelist;

public abstract class ArticleListPrefs {

    /**
     * Same string as ArticleListSettings.settingsName. Not final, so any code can reassign it.
     */
    public static String prefsName = "dk.jp.android.features.articleList.a";

}
