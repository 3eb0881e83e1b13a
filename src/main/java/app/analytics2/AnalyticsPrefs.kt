/*
 * Stores an API key in encrypted shared preferences and publishes every change through a flow. The
 * preferences open lazily, but the flow's first value reads the cached key. So constructing an
 * instance already opens the file, blocking the calling thread on the IO dispatcher until it is
 * ready. Instances come only from the companion's create, since the constructor is private.
 */
package app.analytics2

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import java.io.File

class AnalyticsPrefs private constructor(private val context: Context) {

    private val prefs: SharedPreferences? by lazy { openPrefs(context) }

    /**
     * While the cached value is null, each access reads the preferences again, so an absent key
     * costs a read every time.
     */
    private var cachedApiKey: String? = null
        get() {
            if (field == null) {
                field = prefs?.getString(KEY_API, null)
            }
            return field
        }

    private val apiKeyMutable = MutableStateFlow(cachedApiKey)
    val apiKeyState: Flow<String?> = apiKeyMutable

    private fun removePrefsFile(context: Context, name: String) {
        File("${context.dataDir}/shared_prefs/$name.xml").delete()
    }

    private fun openPrefs(context: Context): SharedPreferences = runBlocking(Dispatchers.IO) {
        val key = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        // If creation throws, the prefs file is deleted and creation is tried once more; a second
        // failure propagates to the caller.
        try {
            EncryptedSharedPreferences.create(
                PREFS_NAME,
                key,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            // Unreadable encrypted file: drop it and create a fresh one
            removePrefsFile(context, PREFS_NAME)
            EncryptedSharedPreferences.create(
                PREFS_NAME,
                key,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }
    }

    fun setApiKey(key: String?) {
        // The write and the emission are skipped when the key equals the cached one. The apply
        // call writes to disk asynchronously.
        if (key != cachedApiKey) {
            cachedApiKey = key
            prefs?.edit()?.putString(KEY_API, cachedApiKey)?.apply()
            apiKeyMutable.value = key
        }
    }

    companion object {
        private const val PREFS_NAME = "jppolaudioanalyticssecure"
        private const val KEY_API = "api_key"

        fun create(context: Context): AnalyticsPrefs = AnalyticsPrefs(context)
    }
}
