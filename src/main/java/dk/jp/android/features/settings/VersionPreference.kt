/*
 * A settings row that uses the version layout; its summary is the label text from the consent
 * provider's getAppDataForLabel. Both are set once, at construction.
 */
package dk.jp.android.features.settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import app.util.ConsentProviderHolder
import dk.jp.android.R.layout as LayoutRes

class VersionPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    Preference(context, attrs, defStyleAttr) {
    init {

        // The holder is built from the application context rather than from the context that
        // inflates the preference.
        val applicationContext = context.applicationContext
        val versionInfo = with(ConsentProviderHolder(applicationContext)) {
            getConsentProvider()
        }
        layoutResource = LayoutRes.preference_version
        summary = versionInfo.getAppDataForLabel()
    }
}
