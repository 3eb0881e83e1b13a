/*
 * Implements the consent manager by passing each call to an optional delegate. When there is no
 * delegate, it gives a fixed answer instead: false for every purpose check, a fixed text for the
 * consent string, and lifecycle callbacks that do nothing.
 */
package consent.basic

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import consent.AbstractConsentManagement
import dk.jp.android.features.consentManagement.ConsentsHaveBeenUpdatedInterface
import java.lang.ref.WeakReference

/**
 * The consent manager without a consent platform: nobody is asked, so no purpose has consent, no
 * banner is shown and observers are never told of a change. With a delegate (the Usercentrics manager
 * under fake flows) every call goes to the delegate.
 */
class DefaultConsentManagement(
    context: Context?,
    private val delegate: AbstractConsentManagement? = null
) : AbstractConsentManagement(context) {

    /**
     * Returned when there is no delegate, so the application can still register callbacks; each
     * one ignores its activity.
     */
    private val noCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    /**
     * With a delegate, the delegate's callbacks are returned instead, so registering this
     * manager's callbacks behaves like registering the delegate's.
     */
    override fun getActivityLifecycleCallbacks(): Application.ActivityLifecycleCallbacks =
        delegate?.getActivityLifecycleCallbacks() ?: noCallbacks

    override fun showCmpWithContext(contextReference: WeakReference<*>) {
        delegate?.showCmpWithContext(contextReference)
    }

    /**
     * Without a delegate this fixed text is returned, so debugging output still gets a string.
     */
    override suspend fun getGdprConsentString(): String =
        delegate?.getGdprConsentString() ?: "Consent information: no consent management platform"

    /**
     * Each purpose check answers false without a delegate, so every consent-dependent feature
     * stays off.
     */
    override fun isExternalWebContentEnabled() = delegate?.isExternalWebContentEnabled() ?: false

    override fun isConsentDependentBannerAdsEnabled() = delegate?.isConsentDependentBannerAdsEnabled() ?: false

    override fun isFirebaseAnalyticsEnabled() = delegate?.isFirebaseAnalyticsEnabled() ?: false

    override fun isFirebasePerformanceEnabled() = delegate?.isFirebasePerformanceEnabled() ?: false

    override fun isGemiusCookiesEnabled() = delegate?.isGemiusCookiesEnabled() ?: false

    override fun isSendingTrackingInfoToSnowplowEnabled() = delegate?.isSendingTrackingInfoToSnowplowEnabled() ?: false

    /**
     * Without a delegate the observer is dropped, so adding it and later removing it both do
     * nothing.
     */
    override fun addConsentObserver(consentsHaveBeenUpdatedInterface: ConsentsHaveBeenUpdatedInterface) {
        delegate?.addConsentObserver(consentsHaveBeenUpdatedInterface)
    }

    override fun removeConsentObserver(consentsHaveBeenUpdatedInterface: ConsentsHaveBeenUpdatedInterface) {
        delegate?.removeConsentObserver(consentsHaveBeenUpdatedInterface)
    }
}
