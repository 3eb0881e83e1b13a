/*
 * Sends app analytics through one object. Page views and job-ad updates go to an AdsRepository on
 * background coroutines, and each page view also fires a Gemius audience event. Each repository
 * call is given the current personalized flag. On a Firebase Test Lab device nothing is sent and
 * no user agent is exposed.
 */
package app.util

import android.content.Context
import android.provider.Settings
import auth.AuthManager
import auth.ConsentInfo
import consent.ConsentDependentIdentification
import dk.jp.android.app.JpApplication
import dk.jp.android.entities.capi.article.Article
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AnalyticsFacade(
    applicationContext: Context,
    deviceInformationInterface: ConsentInfo,
    authManager: AuthManager,
    consentDependentIdentification: ConsentDependentIdentification,
) {
    private val repository: AdsRepository =
        AdsRepository(applicationContext, authManager, consentDependentIdentification)

    /**
     * This is true only when the system setting holds exactly "true". It is read once at
     * construction, so later changes to the setting are not seen.
     */
    private val isFirebaseTestLab =
        Settings.System.getString(applicationContext.contentResolver, "firebase.test.lab") == "true"

    private val gemiusTracker = GemiusTracker(applicationContext, deviceInformationInterface)

    val userAgent: String? get() = if (isFirebaseTestLab) null else gemiusTracker.userAgent

    /**
     * The flag is read inside each launched coroutine, so a change made after a send call but
     * before its coroutine runs is the value the repository gets.
     */
    var personalized = false

    fun setTrackingEnabled(enable: Boolean) {
        gemiusTracker.enableGemiusCookies = enable
    }

    /**
     * Personalised ads allowed by the consent; page views and job ads are tracked anonymised
     * otherwise.
     */
    fun setAdsEnabled(enable: Boolean) {
        personalized = enable
    }

    fun updateJobAds(jobAdIds: Set<String>) {
        if (!isFirebaseTestLab) {
            // A fresh scope is created per call and is not tied to any lifecycle, so the update is
            // fire-and-forget and this class never cancels it.
            CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Default) {
                repository.updateJobAds(personalized, jobAdIds)
            }
        }
    }

    fun sendPageView(
        pageName: String,
        id: Int? = null,
        article: Article? = null,
        pageViewParams: AdsRepository.PageViewParams? = null,
    ) {
        if (!isFirebaseTestLab) {
            CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Default) {
                repository.sendPageView(personalized, pageName, id, article, pageViewParams)
            }
            // This is sent right away on the caller's thread, so it can reach Gemius before the
            // repository page view has run.
            gemiusTracker.sendAudienceEvent(JpApplication.context)
        }
    }
}
