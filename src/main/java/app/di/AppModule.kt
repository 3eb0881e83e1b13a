/*
 * Hilt module in the singleton component that builds the app's shared services, choosing between
 * implementations with BuildConfig flags at the moment each object is first built. Hilt reads each
 * provider's parameters to decide the order of creation. Consent management feeds the device info.
 * That feeds the AuthManager, the BFF service and analytics. One FirebaseProvider feeds the
 * remote-config handlers, which are gathered into FetchRemoteConfigData, and that in turn goes
 * into the article repository. Many return types are import aliases, so a provider's declared type
 * can differ from the simple name of the class it builds.
 */
package app.di

import android.content.Context
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.firestore.firestore
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.remoteConfigSettings
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import dk.jp.android.features.roomStorage.JPRoomDatabase
import dk.jp.common.JPLog
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import app.util.AnalyticsFacade
import app.util.ConsentInfoProvider
import dk.jp.android.BuildConfig
import article.read.NoOpArticleTracker as ReadArticleNoop
import article.read.ReadArticleTracker as ReadArticlePersistence
import article.read.ReadArticleStore
import readinglist.AccessChecker as SyncDataSource
import app.readinglist.ReadingListRepository as DummyReadingListRepository
import readinglist.sync.ReadingListRepository
import app.sync.ArticleRepository2
import app.sync.FrontpageRepository
import app.sync.MedWatchRepository as FirestoreRepository
import app.articlelist.data.ArticleDataProvider as ArticleDataSync
import app.articlelist.data.ArticleListDataGetter as FirestoreSyncData
import app.articlelist.data.FrontpageArticleListLoader as FrontpageSyncData
import app.auth.MockableAuthManager
import app.auth.createAuthConfig
import app.auth.config.OpenIdConnectAuthManagerConfiguration
import app.bff.BffHostProvider
import app.bff.BffHostProviderImpl
import app.frontpage.sync.ReadingListRepository as BffService
import app.config.CookieWallReplacementHandler
import app.config.StartupInitializer as FetchRemoteConfigData
import app.config.UpdateChecker
import app.config.OneTimeDialogManager
import app.config.StatusMessageHandler
import app.config.SubscriptionMatrix
import app.firebase.auth.FirebaseAuthHelper
import app.firebase.FirebaseProvider
import app.firebase.FirebaseProviderImpl
import app.serialization.CacheHit
import app.serialization.SerializationInterface
import app.storage.LocalStore
import app.audio.AudioUrlProvider
import app.audio.AudioUrlProviderImpl
import auth.AuthManager
import auth.AuthManagerImpl
import auth.ConsentInfo as DeviceInfo
import auth.LegacyAuthManager
import consent.AbstractConsentManagement
import consent.ConsentDependentIdentification
import consent.basic.DefaultConsentManagement
import consent.UsercentricsConsentManagement

@Module
@InstallIn(SingletonComponent::class)
class AppModule {
    @Provides
    @Singleton
    fun provideAnalytics(): ReadArticlePersistence =
        if (BuildConfig.USE_HISTORY) ReadArticleStore() else ReadArticleNoop()

    /**
     * With USE_REMOTE_READING_LIST the reading list comes from the sync ReadingListRepository,
     * built on auth and the BFF service; otherwise the app.readinglist variant is built on the
     * article repository alone.
     */
    @Provides
    @Singleton
    fun provideAppDataSource(
        authManager: AuthManager,
        dataRepository: ArticleRepository2,
        bffService: BffService,
    ): SyncDataSource =
        if (BuildConfig.USE_REMOTE_READING_LIST) {
            ReadingListRepository(authManager, bffService)
        } else {
            DummyReadingListRepository(dataRepository)
        }

    /**
     * Uses the same USE_FRONTPAGE_SOURCES flag as provideDataRepository, so the list loader chosen
     * here matches the repository type it receives.
     */
    @Provides
    @Singleton
    fun provideArticleDataSync(
        dataRepository: ArticleRepository2
    ): ArticleDataSync =
        if (BuildConfig.USE_FRONTPAGE_SOURCES) {
            FrontpageSyncData(dataRepository)
        } else {
            FirestoreSyncData(dataRepository)
        }

    /**
     * Picks the new or legacy auth implementation, then optionally decorates it; both
     * implementations take identical arguments.
     */
    @Provides
    @Singleton
    fun providesAuthManager(@ApplicationContext context: Context,
                            serialization: SerializationInterface,
                            configuration: OpenIdConnectAuthManagerConfiguration,
                            deviceInfo: DeviceInfo): AuthManager {
        val authManager =
            if (BuildConfig.USE_NEW_AUTH_FLOW) {
                AuthManagerImpl(context, serialization, configuration, deviceInfo)
            } else {
                LegacyAuthManager(context, serialization, configuration, deviceInfo)
            }

        // The wrapping happens after the choice, so with USE_FAKE_FLOWS MockableAuthManager
        // decorates whichever of the two managers was built.
        if (BuildConfig.USE_FAKE_FLOWS) {
            return MockableAuthManager(authManager)
        }
        return authManager
    }

    @Provides
    @Singleton
    fun provideDataRepository(firebaseAuthHelper: FirebaseAuthHelper,
                              firebaseProvider: FirebaseProvider,
                              fetchRemoteConfigData: FetchRemoteConfigData,
                              bffService: BffService): ArticleRepository2 =
        if (BuildConfig.USE_FRONTPAGE_SOURCES) {
            // Frontpage sources no longer use Firestore, so its local cache is dropped
            firestoreCleanup()
            // firestoreCleanup only launches the clear and returns, so this repository is built
            // while the cache may still be being cleared.
            FrontpageRepository(fetchRemoteConfigData, firebaseAuthHelper, bffService)
        } else {
            FirestoreRepository(fetchRemoteConfigData, firebaseAuthHelper, firebaseProvider, bffService)
        }

    @Provides
    @Singleton
    fun provideBffHostProvider(): BffHostProvider = BffHostProviderImpl()

    /**
     * Device info depends on consent management, so the consent provider is resolved before any
     * AuthManager, BFF service or analytics object that needs DeviceInfo.
     */
    @Provides
    @Singleton
    fun provideDeviceInformation(@ApplicationContext context: Context,
                                 consentManagement: AbstractConsentManagement): DeviceInfo =
        ConsentInfoProvider(context, consentManagement)

    /**
     * The OpenID configuration is derived from the application context through the
     * createAuthConfig extension.
     */
    @Provides
    @Singleton
    fun provideOpenIdConfiguration(@ApplicationContext context: Context): OpenIdConnectAuthManagerConfiguration =
        OpenIdConnectAuthManagerConfiguration.createAuthConfig(context)

    @Provides
    @Singleton
    fun provideFirebaseAuthHelper(firebaseProvider: FirebaseProvider): FirebaseAuthHelper = FirebaseAuthHelper()

    @Provides
    @Singleton
    fun provideLocalStore(@ApplicationContext context: Context): LocalStore = LocalStore(context)

    @Provides
    @Singleton
    fun provideRoomDatabase(
        @ApplicationContext context: Context
    ): JPRoomDatabase = JPRoomDatabase.getInstance(context)

    /**
     * One CacheHit instance is shared as the serializer by auth, the BFF service and the one-time
     * dialog manager.
     */
    @Provides
    @Singleton
    fun provideSerializationInterface(): SerializationInterface =
        CacheHit()

    @Provides
    @Singleton
    fun provideFirebaseProvider(
        @ApplicationContext context: Context,
        serialization: SerializationInterface,
        firebaseRemoteConfigSettings: FirebaseRemoteConfigSettings
    ): FirebaseProvider =
        FirebaseProviderImpl(firebaseRemoteConfigSettings)

    /**
     * Return type is inferred as FirebaseRemoteConfigSettings, which provideFirebaseProvider
     * consumes.
     */
    @Provides
    @Singleton
    fun provideFirebaseRemoteConfigSettings() =
        remoteConfigSettings {
            // 720 seconds is 12 minutes, so Remote Config serves its cached values until 12
            // minutes have passed since the last successful fetch.
            minimumFetchIntervalInSeconds = 720L
        }

    /**
     * Play's in-app updates. The real manager asks the Play Store, which this machine lacks; the
     * library's own fake answers in its place and reports no update until a test's own call says so.
     */
    @Provides
    @Singleton
    fun provideAppUpdateManager(@ApplicationContext context: Context): AppUpdateManager = FakeAppUpdateManager(context)

    /**
     * This checker and the next three handlers are each built on the shared FirebaseProvider and
     * then passed together into FetchRemoteConfigData.
     */
    @Provides
    @Singleton
    fun provideInAppUpdateManager(firebaseProvider: FirebaseProvider) = UpdateChecker(firebaseProvider)

    @Provides
    @Singleton
    fun provideStatusMessageHandler(firebaseProvider: FirebaseProvider) = StatusMessageHandler(firebaseProvider)

    @Provides
    @Singleton
    fun provideSubscriptionMatrix(firebaseProvider: FirebaseProvider) = SubscriptionMatrix(firebaseProvider)

    @Provides
    @Singleton
    fun provideConsentWallReplacementHandler(firebaseProvider: FirebaseProvider) = CookieWallReplacementHandler(firebaseProvider)

    /**
     * Needs ConsentDependentIdentification from provideConsentIdentification, which itself needs
     * consent, auth and device info.
     */
    @Provides
    @Singleton
    fun provideIdentificationService(
        @ApplicationContext context: Context,
        deviceInfo: DeviceInfo,
        authManager: AuthManager,
        crmIntegration: ConsentDependentIdentification
    ) = AnalyticsFacade(context, deviceInfo, authManager, crmIntegration)

    /**
     * Inferred type FetchRemoteConfigData; it is injected into both provideDataRepository and
     * provideRemoteConfigRepository, so both share the one instance.
     */
    @Provides
    @Singleton
    fun provideFetchRemoteConfigData(firebaseProvider: FirebaseProvider,
                                     inAppUpdateManager: UpdateChecker,
                                     statusMessageHandler: StatusMessageHandler,
                                     subscriptionMatrix: SubscriptionMatrix,
                                     consentWallReplacementHandler: CookieWallReplacementHandler) =
        FetchRemoteConfigData(firebaseProvider,
            inAppUpdateManager,
            statusMessageHandler,
            subscriptionMatrix,
            consentWallReplacementHandler)

    /**
     * The bound type is the inferred OneTimeDialogManager, built on the shared serializer,
     * Firebase provider and startup config data.
     */
    @Provides
    @Singleton
    fun provideRemoteConfigRepository(serialization: SerializationInterface,
                                      firebaseProvider: FirebaseProvider,
                                      fetchRemoteConfigData: FetchRemoteConfigData) =
        OneTimeDialogManager(serialization, firebaseProvider, fetchRemoteConfigData)

    @Provides
    @Singleton
    fun provideAudioUrlProvider(): AudioUrlProvider =
        AudioUrlProviderImpl()

    @Provides
    @Singleton
    fun provideConsentManagement(@ApplicationContext context: Context): AbstractConsentManagement {
        // Declared as var because the fake-flow branch replaces the first assignment.
        var consent: AbstractConsentManagement
        // The CMP is only used when it is enabled and configured; fake flows wrap it
        if (BuildConfig.usercentricsEnabled && !BuildConfig.USERCENTRICS_ID.isBlank()) {
            val usercentrics = UsercentricsConsentManagement(context)
            consent = usercentrics
            // With fake flows the Usercentrics instance is not discarded but passed as the second
            // argument to DefaultConsentManagement.
            if (BuildConfig.USE_FAKE_FLOWS) {
                consent = DefaultConsentManagement(context, usercentrics)
            }
        } else {
            consent = DefaultConsentManagement(context)
        }
        return consent
    }

    /**
     * The AuthManager's own dependencies do not include this service, so handing it the
     * AuthManager forms no cycle. The article repository and remote reading list both receive this
     * one instance.
     */
    @Provides
    @Singleton
    fun provideBffService(bffHostProvider: BffHostProvider,
                          serialization: SerializationInterface,
                          firebaseAuthHelper: FirebaseAuthHelper,
                          deviceInfo: DeviceInfo,
                          jpRoomDatabase: JPRoomDatabase,
                          authManager: AuthManager) =
        BffService(bffHostProvider,
            serialization,
            firebaseAuthHelper,
            deviceInfo,
            jpRoomDatabase,
            authManager)

    /**
     * Combines consent state, auth and device info into the identification used by
     * AnalyticsFacade.
     */
    @Provides
    @Singleton
    fun provideConsentIdentification(consentManagement: AbstractConsentManagement,
                                     authManager: AuthManager,
                                     deviceInfo: DeviceInfo): ConsentDependentIdentification =
        ConsentDependentIdentification(consentManagement, authManager, deviceInfo)

    // Clears the local Firestore cache in the background; failures are reported to Crashlytics
    fun firestoreCleanup() {
        // The scope has no parent Job, so the launched work is tied to no lifecycle and is never
        // cancelled with a component; the IO dispatcher keeps disk work off the calling thread.
        CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.IO) {
            try {
                // await suspends until the Task completes, and a failed Task surfaces here as a
                // thrown exception.
                Firebase.firestore.clearPersistence().await()
            } catch (e: Exception) {
                // The failure is logged under the Migration tag instead of rethrown, so a failed
                // clear leaves the stale cache in place without crashing the app.
                JPLog.logCrash(Firebase.crashlytics, "Migration", e)
            }
        }
    }
}
