/*
 * run stores a weak reference to the activity in the consent manager's showFirstLayerRef.
 */
package consent

import android.app.Activity
import java.lang.ref.WeakReference

class ActivityRefSetter(
    private val consent: UsercentricsConsentManagement,
    private val activity: Activity
) {
    fun run() {
        consent.showFirstLayerRef = WeakReference(activity)
    }
}
