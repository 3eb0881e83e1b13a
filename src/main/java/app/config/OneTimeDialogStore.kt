/*
 * Remembers which one-time dialogs have been shown by keeping their ids in a string set in the
 * default shared preferences. `canShowDialog` checks that set and `markDialogShown` adds to it.
 */
package app.config

import android.content.SharedPreferences
import app.util.getDefaultPreferences
import dk.jp.android.app.JpApplication

class OneTimeDialogStore {

    companion object {
        private const val ONE_TIME_DIALOG_LIST_KEY = "one_time_dialog_list"
    }

    fun getPreferences(): SharedPreferences {
        return getDefaultPreferences(JpApplication.context)
    }

    fun canShowDialog(dialogUUID: String): Boolean {
        val preferences = getPreferences()

        val dialogsShownList = preferences.getStringSet(ONE_TIME_DIALOG_LIST_KEY, null)

        // With no stored set yet, any dialog may be shown.
        return !(dialogsShownList != null && dialogsShownList.contains(dialogUUID))
    }

    fun markDialogShown(dialogUUID: String) {
        val preferences = getPreferences()

        // The set is copied first because a set returned by `SharedPreferences` must not be
        // modified.
        val dialogsShownList = preferences
            .getStringSet(ONE_TIME_DIALOG_LIST_KEY, emptySet())
            ?.toMutableSet()

        dialogsShownList?.add(dialogUUID)

        // `commit` writes synchronously, so `canShowDialog` sees the id once this returns. Adding
        // an id that is already there leaves the set unchanged.
        preferences.edit()
            .putStringSet(ONE_TIME_DIALOG_LIST_KEY, dialogsShownList)
            .commit()
    }
}
