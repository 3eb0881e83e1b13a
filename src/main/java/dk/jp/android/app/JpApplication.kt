/*
 * Application entry point. It wraps the base context with the app locale and, on creation,
 * registers consent lifecycle callbacks, the network monitor, Glide-backed image viewing, view
 * caching from loaded config and, when enabled, ads. It frees Glide memory when the system signals
 * memory pressure. The companion holds the application context through a getter set in `init`, so
 * `context` works only once an instance exists; it also holds a shared throttle and a main-thread
 * coroutine scope.
 */
package dk.jp.android.app

import android.app.Application
import android.content.Context
import android.net.TrafficStats
import com.bumptech.glide.Glide
import com.bumptech.glide.MemoryCategory
import com.github.piasy.biv.BigImageViewer
import com.github.piasy.biv.loader.glide.GlideImageLoader
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import com.google.firebase.crashlytics.crashlytics
import config.ConfigLoader
import consent.AbstractConsentManagement
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import env.Environment
import dk.jp.android.BuildFlags
import app.util.CodeThrottle
import app.util.applyLocaleContext
import viewcache.ViewCacheManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

@HiltAndroidApp(Application::class)
class JpApplication : Hilt_JpApplication() {

    @Inject lateinit var abstractConsentManagement: AbstractConsentManagement

    init {
        // The lambda reads `applicationContext` only when called, so it can be assigned before
        // `attachBaseContext` supplies the base context.
        applicationContextGetter = { applicationContext }
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(
            when {
                // A null base is passed through unchanged.
                base != null -> base.applyLocaleContext()
                else -> null
            }
        )
    }

    /**
     * `isInitialized` avoids the exception from reading the lateinit field before injection; any
     * exception also yields null, so lifecycle methods never fail here.
     */
    private fun consentManagementOrNull(): AbstractConsentManagement? = try {
        when {
            ::abstractConsentManagement.isInitialized -> abstractConsentManagement
            else -> null
        }
    } catch (e: Exception) {
        null
    }

    override fun onCreate() {
        // Runs before `super.onCreate()`, so it must not use injected fields.
        Firebase.analytics.setUserProperty("app_language", "da")
        super.onCreate()

        // Placed after `super.onCreate()`, where Hilt injects fields; earlier, the helper would
        // return null and skip registration.
        consentManagementOrNull()?.apply {
            registerActivityLifecycleCallbacks(getActivityLifecycleCallbacks())
        }

        NetworkConnectivityMonitor.instance.registerCallback(this)

        Glide.get(this).setMemoryCategory(MemoryCategory.LOW)
        BigImageViewer.initialize(GlideImageLoader.with(this))

        ViewCacheManager.setup(
            ConfigLoader.load(
                applicationContext,
                Environment.DEFAULT.value()
            )
        )

        if (BuildFlags.adsEnabled) {
            try {
                MobileAds.initialize(this) { status ->
                    logMobileAdsStatus(status)
                }
            } catch (e: Exception) {
                JPLog.logCrash(
                    crashlytics = Firebase.crashlytics,
                    tag = "MobileAds",
                    throwable = e.fillInStackTrace(),
                    message = "initiation failed"
                )
            }
        }

        // Tags network traffic from this thread for TrafficStats accounting
        TrafficStats.setThreadStatsTag(10000)
    }

    override fun onLowMemory() {
        Glide.get(this).clearMemory()
        super.onLowMemory()
    }

    override fun onTerminate() {
        consentManagementOrNull()?.apply {
            // Unregistering only works if `getActivityLifecycleCallbacks()` returns the same
            // instance registered in `onCreate`.
            unregisterActivityLifecycleCallbacks(getActivityLifecycleCallbacks())
        }
        super.onTerminate()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onTrimMemory(level: Int) {
        Glide.get(this).onTrimMemory(level)
        super.onTrimMemory(level)
    }

    companion object {

        private lateinit var applicationContextGetter: () -> Context

        val context: Context
            get() = applicationContextGetter()

        private fun logMobileAdsStatus(
            initializationStatus: InitializationStatus,
        ) {
            val content = StringBuilder("initiation completed, status:")
            // One block of lines per ads adapter; an empty map logs only the header.
            for ((key, value) in initializationStatus.adapterStatusMap) {
                content.append("\nkey=${key},\nadapterStatusDescription=${value.description},\nadapterStatusDescriptionInitializationState=${value.initializationState}")
            }
            JPLog.logDebug("MobileAds", content.toString())
        }

        val ticker = CodeThrottle()

        /** Work that outlives any one screen. */
        val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    }
}
