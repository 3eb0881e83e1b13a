// Stand-in for the Snowplow Android tracker (not served here): creates a tracker that keeps events
// in memory; nothing is sent to the endpoint.
package com.snowplowanalytics.snowplow

import android.content.Context
import com.snowplowanalytics.snowplow.controller.TrackerController

object Snowplow {
    @JvmStatic
    fun createTracker(context: Context, namespace: String, endpoint: String): TrackerController =
        TrackerController(namespace, endpoint)
}
