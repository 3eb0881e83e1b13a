package consent

import android.app.Activity
import android.app.Application
import android.content.Context
import dk.jp.android.features.consentManagement.ConsentsHaveBeenUpdatedInterface
import java.lang.ref.WeakReference

/** Base of the app's consent managers. */
abstract class AbstractConsentManagement(val context: Context?) {

    abstract fun getActivityLifecycleCallbacks(): Application.ActivityLifecycleCallbacks

    /** The activity the consent banner is meant for, held weakly. */
    var showFirstLayerRef: WeakReference<Activity>? = null

    /** Shows the consent banner on the activity the reference holds. */
    abstract fun showCmpWithContext(contextReference: WeakReference<*>)

    /** A readable account of the consents, for debugging. */
    abstract suspend fun getGdprConsentString(): String

    abstract fun isExternalWebContentEnabled(): Boolean

    abstract fun isConsentDependentBannerAdsEnabled(): Boolean

    abstract fun isFirebaseAnalyticsEnabled(): Boolean

    abstract fun isFirebasePerformanceEnabled(): Boolean

    abstract fun isGemiusCookiesEnabled(): Boolean

    abstract fun isSendingTrackingInfoToSnowplowEnabled(): Boolean

    /** Observers are told, on the main thread, after the stored consents have changed. */
    abstract fun addConsentObserver(consentsHaveBeenUpdatedInterface: ConsentsHaveBeenUpdatedInterface)

    abstract fun removeConsentObserver(consentsHaveBeenUpdatedInterface: ConsentsHaveBeenUpdatedInterface)
}
