/*
 * Routes UI actions from any Context to the ArticleListActivity it wraps: opening articles or
 * links, showing snackbars, starting intents and locking the drawer. Many helpers first call
 * findArticleListActivity, and when no such activity is found the UI part of the action is
 * skipped. Links pass from openUrl or openUriIfOnline into openUri, which tries a custom tab, then
 * a plain ACTION_VIEW intent, then a snackbar. applyLocaleContext builds a Context whose
 * configuration carries the stored font scale and a Danish locale, using applyFontScale and
 * applyDanishLocale.
 */
package app.util

import androidx.drawerlayout.widget.DrawerLayout
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import android.os.LocaleList
import android.util.DisplayMetrics
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import kotlinx.coroutines.CoroutineScope
import androidx.core.content.res.ConfigurationHelper
import dk.jp.android.R
import androidx.browser.customtabs.CustomTabsIntent
import java.util.Locale
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.math.abs

/**
 * Recursively follows baseContext until an ArticleListActivity turns up. A Context that is neither
 * that activity nor a ContextWrapper ends the search with null.
 */
fun findArticleListActivity(context: Context): ArticleListActivity? = when (context) {
    is ArticleListActivity -> context
    is ContextWrapper -> findArticleListActivity(context.baseContext)
    else -> null
}

fun getActivityLifecycleScope(context: Context): LifecycleCoroutineScope? {
    return findArticleListActivity(context)?.lifecycleScope
}

/**
 * The fallback scope is tied to no lifecycle, so work launched in it is not cancelled when any
 * screen goes away.
 */
fun getLifecycleScope(context: Context) =
        getActivityLifecycleScope(context) ?: CoroutineScope(EmptyCoroutineContext) // fallback to a new scope.

fun getDefaultPreferences(context: Context): SharedPreferences {
    return PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
}

fun getActivityName(wrapper: ContextWrapper): String {
    return wrapper::class.java.simpleName
}

fun openArticleById(
        context: Context,
        articleId: String,
        pageViewParams: AdsRepository.PageViewParams? = null,
) {
    findArticleListActivity(context)?.openArticle(articleId, pageViewParams)
}

/**
 * Returns the entry with the smallest absolute distance to value. On a tie the earlier entry wins,
 * and an empty list returns value itself. For [0.85, 1.0, 1.15] and 1.1 the distances are 0.25,
 * 0.1 and 0.05, so 1.15 is returned.
 */
fun closestValue(list: List<Float>, value: Float): Float {
    return list.minByOrNull {
        abs(it - value)
    } ?: value
}

/**
 * Null or unparsable URLs are ignored. If extractAnyIdOrFallback yields an id, the URL opens
 * inside the app as an article; otherwise it goes to openUri.
 */
fun openUrl(context: Context, url: String?) {
    if (url == null) return

    val uri = url.parseUriOrNull() ?: return

    val articleId = extractAnyIdOrFallback(url, useEnvironment = false)

    if (articleId != null) {
        openArticleById(context, articleId = articleId)
    } else {
        openUri(context, uri)
    }
}

/**
 * Order of attempts: a custom tab, then an ACTION_VIEW intent when no custom-tab handler exists,
 * then a snackbar naming the URI scheme. Other exceptions at either step are logged to Crashlytics
 * instead of being thrown.
 */
fun openUri(context: Context, uri: Uri) {
    val articleListActivity = findArticleListActivity(context) ?: return
    try {
        // Failures while opening the custom tab must not crash the app or stop the user interaction
        val customTabsIntent = CustomTabsIntent.Builder().build()
        customTabsIntent.launchUrl(articleListActivity, uri)
    } catch (e: ActivityNotFoundException) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            articleListActivity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            intent.scheme?.let {
                val message = articleListActivity.getString(
                        R.string.activity_not_found,
                        it
                )
                articleListActivity.showSnackbar(message)
            }
        } catch (e: Exception) {
            JPLog.logCrash(Firebase.crashlytics, getActivityName(articleListActivity), e.fillInStackTrace())
        }
    } catch (e: Exception) {
        JPLog.logCrash(Firebase.crashlytics, getActivityName(articleListActivity), e.fillInStackTrace())
    }
}

/**
 * When offline, a no-internet snackbar replaces the link and the URI is not opened.
 */
fun openUriIfOnline(context: Context, url: String?) {
    if (url == null) return

    val uri = url.parseUriOrNull() ?: return

    if (NetworkConnectivityMonitor.instance.isConnected()) {
        openUri(context, uri)
    } else {
        findArticleListActivity(context)?.let {
            it.showSnackbar(R.string.loading_no_internet)
        }
    }
}

/**
 * Mutates the configuration taken from resources, then wraps it in a new Context. If that throws,
 * the error is logged and the receiver itself is returned.
 */
fun Context.applyLocaleContext(): Context {
    val context = this
    val config: Configuration = context.resources.configuration
    applyFontScale(config, context)
    applyDanishLocale(config)

    return try {
        // Context that uses the scaled and localized configuration.
        context.createConfigurationContext(config)
    } catch (e: Exception) {
        JPLog.logCrash(
                Firebase.crashlytics,
                "scaleAndSetLanguageContext",
                e.fillInStackTrace()
        )
        return context
    }
}

fun applyFontScale(configuration: Configuration, context: Context) {
    val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
    val sharedPrefsFontScaleKey: String =
            context.getString(R.string.sharedpreferences_list_font_size)

    val currentFontScale = context.resources.configuration.fontScale

    // "-1", which is also the default when nothing is stored, means no scale has been chosen yet.
    var fontScale =
            sharedPrefs.getString(sharedPrefsFontScaleKey, "-1")
                    ?.toFloat() ?: 1.0f

    // On first use, the allowed scale nearest the system scale is picked and persisted, so later
    // calls read it instead of recomputing it.
    if (fontScale == -1f) {
        val validFontScaleValues =
                context.resources.getStringArray(R.array.preferences_font_scale_list_values)
                        .toList()
                        .map { it.toFloat() }

        fontScale = closestValue(validFontScaleValues, currentFontScale)

        sharedPrefs.edit().putString(sharedPrefsFontScaleKey, fontScale.toString()).apply()

        JPLog.logDebug(
                "",
                "FontScale not set, setting to: $fontScale based on systemFontScale: $currentFontScale "
        )
    }
    configuration.fontScale = fontScale

    val res = context.resources
    val metrics = res.displayMetrics

    // Derives scaledDensity from device density and the chosen scale; for example, 480 dpi / 160 =
    // 3.0, which a scale of 1.15 turns into 3.45.
    val currentDensity = ConfigurationHelper.getDensityDpi(res) / DisplayMetrics.DENSITY_DEFAULT.toFloat()
    metrics.scaledDensity = currentDensity * configuration.fontScale
}

/**
 * Sets Danish as the process-wide default Locale and LocaleList and on the given configuration,
 * including layout direction, whatever the system language is.
 */
fun applyDanishLocale(configuration: Configuration) {
    val correctedLocale = Locale("da")
    Locale.setDefault(correctedLocale)
    val list = LocaleList(correctedLocale)
    LocaleList.setDefault(list)
    configuration.setLocale(correctedLocale)
    configuration.setLocales(list)
    configuration.setLayoutDirection(correctedLocale)
}

/**
 * The snackbar needs an ArticleListActivity, but the debug log is always written, tagged with the
 * caller's class name.
 */
fun showMessage(context: Context, msg: String) {
    findArticleListActivity(context)?.showSnackbarMessage(msg)
    JPLog.logDebug(context::class.java.simpleName, msg)
}

/**
 * When online, an unhandled intent becomes a snackbar naming its scheme and other failures are
 * logged. When offline, only the no-internet snackbar appears.
 */
fun startIntentIfOnline(context: Context, intent: Intent) {
    if (NetworkConnectivityMonitor.instance.isConnected()) {
        findArticleListActivity(context)?.let { activity ->
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                intent.scheme?.let {
                    val message =
                            activity.getString(R.string.activity_not_found, it)
                    activity.showSnackbar(message)
                }
            } catch (e: Exception) {
                JPLog.logCrash(Firebase.crashlytics, getActivityName(activity), e.fillInStackTrace())
            }
        }
    } else {
        findArticleListActivity(context)?.let { activity ->
            activity.showSnackbar(R.string.loading_no_internet)
        }
    }
}

/** While an article shows, the section drawer stays shut. */
fun ArticleListActivity.enterArticleMode() {
    binding?.root?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
}

/**
 * Undoes enterArticleMode; both do nothing while binding or its root is null.
 */
fun ArticleListActivity.leaveArticleMode() {
    binding?.root?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
}
