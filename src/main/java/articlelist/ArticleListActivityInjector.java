/*
 * Six static setters, one for each dependency of ArticleListActivity: consent management, the Room
 * database, analytics, navigation, audio URLs and a cache lookup. Each copies its argument
 * straight into the matching public field of the given activity. Those fields must therefore stay
 * public and keep these exact names and types.
 */
package articlelist;

import navigation.Navigator;

import dk.jp.android.features.articleList.ArticleListActivity;
import dk.jp.android.features.roomStorage.JPRoomDatabase;

import consent.AbstractConsentManagement;

import app.util.AnalyticsFacade;

import app.serialization.SerializationInterface;

import app.audio.AudioUrlProvider;

// Injector for ArticleListActivity
public abstract class ArticleListActivityInjector {

    /**
     * Each method only writes one public field. Nothing checks for null, so these must run before
     * the activity reads the fields.
     */
    public static void injectConsentManagement(ArticleListActivity instance, AbstractConsentManagement consentManagement) {
        // A second call on the same activity replaces the earlier value, and a null argument is
        // stored as null.
        instance.consentManagement = consentManagement;
    }

    public static void injectDatabase(ArticleListActivity instance, JPRoomDatabase database) {
        instance.database = database;
    }

    public static void injectAnalyticsFacade(ArticleListActivity instance, AnalyticsFacade analyticsFacade) {
        instance.analyticsFacade = analyticsFacade;
    }

    public static void injectNavigator(ArticleListActivity instance, Navigator navigator) {
        instance.navigator = navigator;
    }

    public static void injectAudioUrlProvider(ArticleListActivity instance, AudioUrlProvider audioUrlProvider) {
        instance.audioUrlProvider = audioUrlProvider;
    }

    public static void injectCacheLookup(ArticleListActivity instance, SerializationInterface cacheLookup) {
        instance.cacheLookup = cacheLookup;
    }
}
