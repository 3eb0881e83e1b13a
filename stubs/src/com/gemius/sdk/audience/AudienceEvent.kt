// Stand-in for the Gemius audience SDK's page-view event (not served here): sending does nothing;
// no upload.
package com.gemius.sdk.audience

import android.content.Context

class AudienceEvent(context: Context) : BaseEvent() {
    fun sendEvent() {}
}
