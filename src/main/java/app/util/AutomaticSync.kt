package app.util

import dk.jp.android.app.JpApplication

/** Decides when the list syncs by itself on resume: when the last sync is older than the interval. */
object AutomaticSync {
    const val LAST_SYNC_KEY = "lastSyncTimeMillis"
    private const val INTERVAL_MILLIS = 15 * 60 * 1000L

    fun shouldSync(): Boolean =
        System.currentTimeMillis() - getDefaultPreferences(JpApplication.context).getLong(LAST_SYNC_KEY, 0L) > INTERVAL_MILLIS
}
