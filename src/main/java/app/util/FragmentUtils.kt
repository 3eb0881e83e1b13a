/*
 * Fragment extension helpers: the runtime class name, an activity launch that logs failures
 * instead of throwing, and a typed lookup of the hosting activity.
 */
package app.util

import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.common.JPLog.Companion.logCrash

fun Fragment.getFragmentSimpleName(): String {
    return javaClass.simpleName
}

fun Fragment.startActivitySafely(intent: Intent) {
    try {
        // Any exception from the launch, such as no matching activity, is logged to Crashlytics
        // under the fragment's class name and dropped.
        startActivity(intent)
    } catch (e: Exception) {
        logCrash(Firebase.crashlytics, getFragmentSimpleName(), e.fillInStackTrace())
    }
}

fun Fragment.asArticleListActivity(): ArticleListActivity? {
    val activity: FragmentActivity? = this.activity

    if (activity is ArticleListActivity){
        return activity
    }

    // Also null when the fragment is not attached to an activity.
    return null
}
