/*
 * Keeps the app's consent state in step with the Usercentrics SDK. Construction starts the SDK.
 * The first-layer consent UI is shown when an ArticleListActivity is created and the SDK asks for
 * consent, or when showCmp is called. After a user response, or when consent is already decided,
 * the SDK's consents are split into accepted and denied dataProcessor names. Six fixed keys are
 * then saved as Booleans in private SharedPreferences, and weakly held observers are told on the
 * main thread. The is...Enabled methods read only those saved preferences. Readiness failures go
 * through handleConsentError, which retries only while the network is connected.
 */
package consent

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import dk.jp.android.BuildConfig
import dk.jp.android.R
import app.util.ConsentProviderHolder
import app.util.TriState
import app.util.toTriState
import app.util.getLifecycleScope
import app.util.isTrue
import cmp.BannerImage
import com.usercentrics.sdk.UsercentricsLayout
import com.usercentrics.sdk.PopupPosition
import com.usercentrics.sdk.Usercentrics
import cmp.ConsentUiController
import cmp.FirstLayerStyleSettings
import cmp.GeneralStyleSettings
import cmp.HeaderImage
import com.usercentrics.sdk.SectionAlignment
import com.usercentrics.sdk.BannerSettings
import cmp.UsercentricsConsentUserResponse
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import com.usercentrics.sdk.UsercentricsOptions
import com.usercentrics.sdk.UsercentricsReadyStatus
import com.usercentrics.sdk.UsercentricsServiceConsent
import com.usercentrics.sdk.errors.UsercentricsError
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.features.consentManagement.ConsentsHaveBeenUpdatedInterface
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import java.lang.ref.WeakReference
import java.util.Collections
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * context may be null; then preferences is null and initialize does nothing.
 */
class UsercentricsConsentManagement(context: Context?) : AbstractConsentManagement(context) {

    /**
     * Only showCmp writes this, and only when a show is requested explicitly.
     */
    val retryStatus = MutableStateFlow(0)
    /**
     * Null when context is null; then every consent read gives UNINITIALIZED and every save does
     * nothing.
     */
    val preferences = context?.getSharedPreferences("UsercentricsConsentManagement", Context.MODE_PRIVATE)
    /**
     * Weak references let observers be collected without unregistering. Cleared references are
     * skipped when notifying but stay in the collection. Iterating needs the collection's own
     * lock, which synchronized(observers) takes.
     */
    val observers = Collections.synchronizedCollection(arrayListOf<WeakReference<ConsentsHaveBeenUpdatedInterface>>())
    /** Made once, so unregistering removes the callbacks that were registered. */
    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null

    /**
     * Runs after retryStatus, preferences, observers and lifecycleCallbacks are set, since Kotlin
     * runs property initializers and init blocks in declaration order.
     */
    init {
        initialize(context)
    }

    /**
     * Goes through showCmp with suggestImmediateShow true, so retryStatus is reset before the
     * readiness check.
     */
    override fun showCmpWithContext(contextReference: WeakReference<*>) {
        showCmp(contextReference, true)
    }

    override fun getActivityLifecycleCallbacks(): Application.ActivityLifecycleCallbacks {

        // The first call builds the callbacks and caches them through also; later calls return
        // that same object.
        return lifecycleCallbacks ?: object : Application.ActivityLifecycleCallbacks {

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

                // Only creation of an ArticleListActivity triggers a consent check; every other
                // lifecycle event is ignored.
                if (activity !is ArticleListActivity) {
                    return
                }

                if (BuildConfig.usercentricsEnabled == false) {
                    return
                }

                JPLog.logDebug("UsercentricsConsentManagement", "ActivityLifecycleCallbacks before Usercentrics.isReady")

                // On success the status decides the path. If shouldCollectConsent is set, the
                // first layer is shown. Otherwise the decision already held by the SDK is saved
                // and observers are notified.
                Usercentrics.isReady(
                    {
                        // Usercentrics.isReady success callback
                        if (it.shouldCollectConsent){
                            JPLog.logDebug("UsercentricsConsentManagement", "ActivityLifecycleCallbacks before usercentricsIsReadySoShowCMP")
                            // A new scope owned by nothing runs this, so the show is not cancelled
                            // with the activity. The IO launch only hops to the main thread
                            // through withContext. The weak reference lets the activity be
                            // collected in the meantime, and showFirstLayerCmp returns if it is
                            // gone.
                            val scope = CoroutineScope(EmptyCoroutineContext)
                            scope.launch (Dispatchers.IO) {
                                withContext(Dispatchers.Main) {
                                    showFirstLayerCmp(WeakReference(activity))
                                }
                            }
                        }else {
                            JPLog.logDebug("UsercentricsConsentManagement", "ActivityLifecycleCallbacks before updateUserConsentsAndInformObserversForConsentsHaveBeenUpdated()")
                            updateUserConsentsAndInformObserversForConsentsHaveBeenUpdated()
                        }
                    },
                    {
                        // Usercentrics.isReady failure callback
                        val scope = CoroutineScope(EmptyCoroutineContext)
                        // Both callbacks are empty, so the only effect is handleConsentError's log
                        // and its network-gated readiness retry.
                        scope.launch (Dispatchers.Main) {
                            handleConsentError(it, { }, { })
                        }
                    }
                )
            }

            override fun onActivityStarted(activity: Activity) {}

            override fun onActivityResumed(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {}

        }.also { lifecycleCallbacks = it }
    }

    fun initialize(context: Context?) {

        if (context == null) {
            return
        }

        if (BuildConfig.usercentricsEnabled == false) {
            return
        }

        // SDK initialization runs as a main-thread coroutine in the scope that getLifecycleScope
        // returns for this context.
        getLifecycleScope(context).launch(Dispatchers.Main) {
            initializeUsercentrics(context)
        }
    }

    /** Starts the SDK with the app's settings id; without a context there is nothing to start. */
    fun initializeUsercentrics(context: Context?) {
        context ?: return
        // The settings id comes from BuildConfig, so the SDK configuration is fixed at build time.
        Usercentrics.initialize(context, UsercentricsOptions(settingsId = BuildConfig.USERCENTRICS_ID))
    }

    /**
     * readyStatus is not read, so unlike the lifecycle path this shows the first layer even when
     * the SDK does not ask for consent.
     */
    private fun onCmpReadyShow(weakReference: WeakReference<*>, readyStatus: UsercentricsReadyStatus) {

        JPLog.logDebug("UsercentricsConsentManagement", "showCMP before usercentricsIsReadySoShowCMP")

        CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) {
                showFirstLayerCmp(weakReference)
            }
        }
    }

    /**
     * If the retried readiness succeeds, the first layer is shown. If the retry fails or the
     * device is offline, nothing is shown.
     */
    private fun onCmpError(weakReference: WeakReference<*>, error: UsercentricsError) {
        CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Main) {
            handleConsentError(error, { showFirstLayerCmp(weakReference) }, { })
        }
    }

    fun showCmp(contextReference: WeakReference<*>, suggestImmediateShow: Boolean) {

        if (BuildConfig.usercentricsEnabled == false) {
            return
        }

        if (suggestImmediateShow) {
            // An explicit show request resets retryStatus to 0 before the readiness check.
            retryStatus.value = 0
        }

        JPLog.logDebug("UsercentricsConsentManagement", "showCMP before Usercentrics.isReady")

        // Each callback continues the chain: ready leads to onCmpReadyShow, and failure leads to
        // the retry in onCmpError.
        Usercentrics.isReady(
            { onCmpReadyShow(contextReference, it) },
            { onCmpError(contextReference, it) }
        )
    }

    /**
     * The user's response is not inspected. Any answer, null included, triggers a fresh read of
     * the SDK consents, a save and an observer notification.
     */
    private fun onFirstLayerResponse(response: UsercentricsConsentUserResponse?) {
        JPLog.logDebug("UsercentricsConsentManagement", "usercentricsIsReadySoShowCMP showFirstLayer before updateUserConsentsAndInformObserversForConsentsHaveBeenUpdated()")

        updateUserConsentsAndInformObserversForConsentsHaveBeenUpdated()
    }

    fun showFirstLayerCmp(contextReference: WeakReference<*>) {

        if (BuildConfig.usercentricsEnabled == false) {
            return
        }

        // The referent must be a Context. Any other type throws ClassCastException, which is
        // logged before returning. A cleared reference returns without logging.
        val context = try {
            contextReference.get() as Context?
        } catch (e: Exception) {
            JPLog.logCrash(Firebase.crashlytics, "UsercentricsConsentManagement", e)
            return
        } ?: return

        val consentUiController = try {
            val drawable = ContextCompat.getDrawable(context, R.drawable.toolbar_image)

            // Without the drawable, the logo and the header image both stay null. With it, the
            // same image serves as the general logo and as the centered first-layer header.
            val bannerImage = drawable?.let { BannerImage.ImageDrawable(it) }
            val headerImage = bannerImage?.let {
                // The header height comes from a float dimension resource. If it cannot be read,
                // the failure is logged and the height stays null.
                val heightValue = try {
                    ResourcesCompat.getFloat(context.resources, R.dimen.usercentrics_image_height)
                } catch (e: Exception) {
                    JPLog.logCrash(Firebase.crashlytics, "UsercentricsConsentManagement", e, "")
                    null
                }
                HeaderImage.LogoSettings(
                    image = it,
                    alignment = SectionAlignment.CENTER,
                    heightInDp = heightValue
                )
            }

            ConsentUiController(context, BannerSettings(
                general = GeneralStyleSettings(
                    logo = bannerImage
                ),
                firstLayerStyling = FirstLayerStyleSettings(
                    layout = UsercentricsLayout.Layout(position = PopupPosition.CENTER),
                    headerImage = headerImage
                )
            ))
        } catch (e: Exception) {
            // Any exception while building the controller is logged and the UI is not shown.
            JPLog.logCrash(Firebase.crashlytics, "UsercentricsConsentManagement", e)
            return
        }

        try {
            // Exceptions from show are logged and swallowed, so callers never see them; the inner
            // try covers a failure during logging itself.
            consentUiController.show {
                onFirstLayerResponse(it)
            }
        } catch (e: Exception) {
            try {
                JPLog.logCrash(Firebase.crashlytics, "UsercentricsConsentManagement", e)
            } catch (e1: Exception) {
                JPLog.logCrash(Firebase.crashlytics, "UsercentricsConsentManagement", e1)
            }
        }
    }

    /**
     * Returns a short summary. With consents A accepted and B denied it gives "Consent
     * information: A: true, B: false". On an SDK error it gives "Consent information: error. "
     * plus the message. Builds with Usercentrics disabled get only the flag text.
     */
    override suspend fun getGdprConsentString(): String = coroutineScope {

        if (BuildConfig.usercentricsEnabled == false) {
            // Reached only when the flag is false, so this text always ends in false.
            return@coroutineScope "BuildConfig.usercentricsEnabled: ${BuildConfig.usercentricsEnabled}"
        }

        // The SDK answers through callbacks, so the coroutine suspends here until one of them
        // resumes the continuation.
        suspendCoroutine<String> { continuation ->

            var response = "Consent information:"

            JPLog.logDebug("UsercentricsConsentManagement", "getGDPRConsentString() before Usercentrics.isReady")

            Usercentrics.isReady(
                { status ->
                    launch(Dispatchers.IO) {
                        response += " " + status.consents.joinToString { consent -> consent.dataProcessor + ": " + consent.status }
                        continuation.resume(response)
                    }
                },
                {
                    // This launch names no dispatcher and so inherits the context of this
                    // coroutineScope.
                    launch {
                        response += " error. " + it.message
                        continuation.resume(response)
                    }
                }
            )
        }
    }

    /**
     * No preferences gives UNINITIALIZED. An exception while reading, such as a non-Boolean value
     * under the key, is logged and also gives UNINITIALIZED.
     */
    fun readConsentPreference(preferences:SharedPreferences?, key:String):TriState {
        if (preferences == null) {
            return TriState.UNINITIALIZED
        }
        try {
            // A missing key means the consent was never saved and reads as UNINITIALIZED; a saved
            // false goes through toTriState like a saved true, so the two cases stay distinct.
            if (preferences.contains(key)){
                val isChecked = preferences.getBoolean(key, false)
                return isChecked.toTriState()
            }
        } catch (e: Exception) {
            JPLog.logCrash(Firebase.crashlytics, "UsercentricsConsentManagement", e.fillInStackTrace())
        }
        return TriState.UNINITIALIZED
    }

    /**
     * Each key here also names the dataProcessor that saveConsents looks for, so a reader and its
     * save must use the same string.
     */
    fun getExternalWebConsent(): TriState{
        return readConsentPreference(preferences, "ExternalWebContent")
    }

    /**
     * Turns the stored TriState into a Boolean with isTrue and logs both. The other is...Enabled
     * methods below follow this pattern with their own keys.
     */
    override fun isExternalWebContentEnabled(): Boolean {
        val result = getExternalWebConsent()
        val resultBool = result.isTrue()
        JPLog.logDebug("UsercentricsConsentManagement", "checking isExternalWebContentEnabled(): $result, handled as $resultBool")
        return resultBool
    }

    fun getBannerAdsConsent(): TriState{
        return readConsentPreference(preferences, "ConsentDependentBannerAds")
    }

    override fun isConsentDependentBannerAdsEnabled(): Boolean {
        val result = getBannerAdsConsent()
        val resultBool = result.isTrue()
        JPLog.logDebug("UsercentricsConsentManagement", "checking isConsentDependentBannerAdsEnabled(): $result, handled as $resultBool")
        return resultBool


    }

    fun getAnalyticsConsent(): TriState{
        return readConsentPreference(preferences, "FirebaseAnalytics")
    }

    override fun isFirebaseAnalyticsEnabled(): Boolean {
        val result = getAnalyticsConsent()
        val resultBool = result.isTrue()
        JPLog.logDebug("UsercentricsConsentManagement", "checking isFirebaseAnalyticsEnabled(): $result, handled as $resultBool" )
        return resultBool
    }

    fun getPerformanceConsent(): TriState{
        return readConsentPreference(preferences, "FirebasePerformance")
    }

    override fun isFirebasePerformanceEnabled(): Boolean {
        val result = getPerformanceConsent()
        val resultBool = result.isTrue()
        JPLog.logDebug("UsercentricsConsentManagement", "checking isFirebasePerformanceEnabled(): $result, handled as $resultBool" )
        return resultBool
    }

    fun getGemiusConsent(): TriState{
        return readConsentPreference(preferences, "GemiusCookies")
    }

    override fun isGemiusCookiesEnabled(): Boolean {
        val result = getGemiusConsent()
        val resultBool = result.isTrue()
        JPLog.logDebug("UsercentricsConsentManagement", "checking isGemiusCookiesEnabled(): $result, handled as $resultBool" )
        return resultBool
    }

    fun getSnowplowConsent(): TriState{
        return readConsentPreference(preferences, "SendingTrackingInfoToSnowplow")
    }

    override fun isSendingTrackingInfoToSnowplowEnabled(): Boolean {
        val result = getSnowplowConsent()
        val resultBool = result.isTrue()
        JPLog.logDebug("UsercentricsConsentManagement", "checking isSendingTrackingInfoToSnowplowEnabled(): $result, handled as $resultBool" )
        return resultBool
    }

    /**
     * Duplicates are not checked, so an observer added twice is notified twice until
     * removeConsentObserver drops both entries.
     */
    override fun addConsentObserver(consentsHaveBeenUpdatedInterface: ConsentsHaveBeenUpdatedInterface){
        synchronized(observers){
            observers.add(WeakReference(consentsHaveBeenUpdatedInterface))
        }
    }

    override fun removeConsentObserver(consentsHaveBeenUpdatedInterface: ConsentsHaveBeenUpdatedInterface) {
        synchronized(observers) {
            // a new WeakReference never equals a stored one, so match on the referenced observer
            observers.removeAll { it.get() === consentsHaveBeenUpdatedInterface }
        }
    }

    /**
     * Runs in a new IO coroutine. The consent provider is first told that a selection has been
     * made. Then each observer still alive gets handleConsentUpdate in its own main-thread
     * coroutine, which runs without holding this lock.
     */
    fun notifyConsentObservers() {

        val scope = CoroutineScope(EmptyCoroutineContext)
        scope.launch (Dispatchers.IO) {
            // Without a context the provider is not updated, but observers are still notified.
            if (context != null ) {
                val consentProvider = ConsentProviderHolder(context)
                consentProvider.getConsentProvider().setConsentSelectionHasBeenMade(true)
            }

            synchronized(observers) {
                observers.forEach { ref ->
                    val observer = ref.get()
                    if (observer != null) {
                        launch (Dispatchers.Main) { observer.handleConsentUpdate()
                        }

                    }
                }
            }
        }
    }

    /**
     * Only isTrue() is stored. After this the key exists, so later reads go through toTriState of
     * that Boolean, and UNINITIALIZED is never written as its own value.
     */
    fun saveBannerAdsConsent(status: TriState){
        preferences?.edit()?.putBoolean("ConsentDependentBannerAds",status.isTrue())?.apply()
    }

    fun saveExternalWebConsent(status: TriState){
        preferences?.edit()?.putBoolean("ExternalWebContent",status.isTrue())?.apply()
    }
    fun saveAnalyticsConsent(status: TriState){
        preferences?.edit()?.putBoolean("FirebaseAnalytics",status.isTrue())?.apply()
    }


    fun savePerformanceConsent(status: TriState) {
        preferences?.edit()?.putBoolean("FirebasePerformance",status.isTrue())?.apply()
    }
    fun saveGemiusConsent(status: TriState){
        preferences?.edit()?.putBoolean("GemiusCookies",status.isTrue())?.apply()
    }
    fun saveSnowplowConsent(status: TriState){
        preferences?.edit()?.putBoolean("SendingTrackingInfoToSnowplow",status.isTrue())?.apply()
    }

    /**
     * Fire-and-forget: the caller returns at once, and the update runs later on the main thread in
     * a new scope owned by nothing.
     */
    fun updateUserConsentsAndInformObserversForConsentsHaveBeenUpdated() {
        CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Main) {
            updateUserConsents()
        }
    }

    /**
     * Saving comes before notifying, so observers that read the is...Enabled methods in
     * handleConsentUpdate see the new values. apply updates the in-memory preferences at once.
     */
    suspend fun updateUserConsents() {
        coroutineScope {
            suspendCoroutine<Unit> { continuation ->
                launch(Dispatchers.Main) {
                    saveConsents(getUsercentricsConsentData())
                    notifyConsentObservers()
                    continuation.resume(Unit)
                }
            }
        }
    }

    // First list holds the accepted services, second list the denied ones
    suspend fun getUsercentricsConsentData(): Pair<List<String>, List<String>> = coroutineScope {

        if (BuildConfig.usercentricsEnabled == false) {
            return@coroutineScope Pair(emptyList(), emptyList())
        }

        suspendCoroutine<Pair<List<String>, List<String>>> { continuation ->
            try {
                JPLog.logDebug("UsercentricsConsentManagement", "getUsercentricsConsentData() before Usercentrics.isReady")

                Usercentrics.isReady(
                    { status ->
                        launch {
                            val accepted = status.consents.filter { it.status }.map { it.dataProcessor }
                            val denied = status.consents.filterNot { it.status }.map { it.dataProcessor }
                            continuation.resume(Pair(accepted, denied))
                        }
                    },
                    {
                        launch {
                            // The error is dropped; the caller gets the same result as for having
                            // no consents at all.
                            continuation.resume(Pair(emptyList(), emptyList()))
                        }
                    }
                )
            } catch (e: Exception) {
                JPLog.logCrash(Firebase.crashlytics, "UsercentricsConsentManagement", e)
                continuation.resume(Pair(emptyList(), emptyList()))
            }
        }
    }

    /**
     * The error is only logged; anything that happens next comes from retryWhenNetworkAvailable.
     */
    suspend fun handleConsentError(
        error: UsercentricsError,
        onReady: (UsercentricsReadyStatus) -> Unit,
        onError: (UsercentricsError) -> Unit
    ) {
        coroutineScope {
            JPLog.logDebug("UsercentricsConsentManagement", "handleConsentError: " + error.message)
            retryWhenNetworkAvailable(onReady, onError)
        }
    }

    suspend fun retryWhenNetworkAvailable(
        onReady: (UsercentricsReadyStatus) -> Unit,
        onError: (UsercentricsError) -> Unit
    ) {
        coroutineScope {

            // When Usercentrics is disabled or the device is offline, this returns without calling
            // either callback.
            if (BuildConfig.usercentricsEnabled == false || !NetworkConnectivityMonitor.instance.isConnected()) {
                return@coroutineScope
            }

            // Suspends until the SDK calls back. Each callback runs its handler before resuming,
            // so the handler has returned by the time this function does.
            suspendCoroutine<Unit> { continuation ->
                launch(Dispatchers.Default) {
                    Usercentrics.isReady(
                        {
                            onReady(it)
                            continuation.resume(Unit)
                        },
                        {
                            onError(it)
                            continuation.resume(Unit)
                        }
                    )
                }
            }
        }
    }

    /** True when every one of the template ids has an accepted consent among the items; no ids gives false. */
    suspend fun areServicesAccepted(templateIds: Set<String>, items: List<Any?>): Boolean =
        suspendCoroutine { checkConsentsAccepted(templateIds, it, items.filterIsInstance<UsercentricsServiceConsent>()) }

    /** True when every service of the category has an accepted consent among the consents; none gives false. */
    suspend fun isCategoryAccepted(categorySlug: String, consents: () -> List<Any?>): Boolean = areServicesAccepted(
        Usercentrics.instance.getCMPData().services.filter { it.categorySlug == categorySlug }.map { it.templateId }.toSet(), consents())

    /**
     * An empty services list gives false.
     */
    suspend fun containsAnyService(serviceNames: Set<String>, services: List<String>): Boolean = coroutineScope {
        services.any { it in serviceNames }
    }

    suspend fun isServiceListed(key: String, services: List<String>): Boolean = coroutineScope {
        containsAnyService(setOf(key), services)
    }

    /**
     * The accepted list is checked first, so a name in both lists counts as accepted. For key
     * "GemiusCookies": (["GemiusCookies"], []) gives true.toTriState(), ([], ["GemiusCookies"])
     * gives false.toTriState(), and absence from both gives UNINITIALIZED.
     */
    suspend fun getConsentStatusFromData(key: String, consentData: Pair<List<String>, List<String>>): TriState = coroutineScope {
        when {
            isServiceListed(key, consentData.first) -> true.toTriState()
            isServiceListed(key, consentData.second) -> false.toTriState()
            else -> TriState.UNINITIALIZED
        }
    }

    /**
     * The six keys double as the dataProcessor names being matched. Every key is written on each
     * call, including those the SDK did not list.
     */
    suspend fun saveConsents(consentData: Pair<List<String>, List<String>>) {
        coroutineScope {
            saveBannerAdsConsent(getConsentStatusFromData("ConsentDependentBannerAds", consentData))
            saveExternalWebConsent(getConsentStatusFromData("ExternalWebContent", consentData))
            saveAnalyticsConsent(getConsentStatusFromData("FirebaseAnalytics", consentData))
            savePerformanceConsent(getConsentStatusFromData("FirebasePerformance", consentData))
            saveGemiusConsent(getConsentStatusFromData("GemiusCookies", consentData))
            saveSnowplowConsent(getConsentStatusFromData("SendingTrackingInfoToSnowplow", consentData))
        }
    }
}

/**
 * handleConsentError for suspend callbacks: after the retry, the matching one runs in the caller's
 * scope.
 */
suspend fun UsercentricsConsentManagement.handleConsentError(
    error: UsercentricsError,
    onReady: suspend () -> Unit,
    onError: suspend () -> Unit
) {
    coroutineScope {
        // These Unit-returning lambdas fit the member overload, and a member wins over this
        // extension, so there is no recursion. Each launch starts the suspend callback in this
        // coroutineScope, so the function returns only after that callback finishes.
        handleConsentError(error, { launch { onReady() } }, { launch { onError() } })
    }
}
