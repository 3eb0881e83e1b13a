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
     * Each method only writes one public field. The field written is the one assigned, whatever
     * the method name says. Nothing checks for null, so these must run before the activity reads
     * the fields.
     */
    public static void injectPreferences(ArticleListActivity instance, AbstractConsentManagement preferences) {
        instance.consentManagement = preferences;
    }

    public static void injectDatabase(ArticleListActivity instance, JPRoomDatabase database) {
        instance.database = database;
    }

    public static void injectRouter(ArticleListActivity instance, AnalyticsFacade tracking) {
        instance.analyticsFacade = tracking;
    }

    public static void injectNavigator(ArticleListActivity instance, Navigator navigator) {
        instance.navigator = navigator;
    }

    public static void injectTracker(ArticleListActivity instance, AudioUrlProvider tracker) {
        instance.audioUrlProvider = tracker;
    }

    public static void injectSettings(ArticleListActivity instance, SerializationInterface settings) {
        instance.cacheLookup = settings;
    }
}
