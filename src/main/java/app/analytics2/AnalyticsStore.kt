/*
 * Exposes one preferences DataStore, created by a top-level Context property delegate, through an
 * internal accessor that returns it.
 */
package app.analytics2

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.datastore by preferencesDataStore("jppolaudioanalytics")

internal fun getDataStore(context: Context): DataStore<Preferences> = context.datastore
