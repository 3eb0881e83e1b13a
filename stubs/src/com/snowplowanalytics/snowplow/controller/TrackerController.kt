// Stand-in for the Snowplow tracker controller (not served here): tracked events are kept in memory
// with the anonymisation mode they were tracked under; nothing is uploaded.
package com.snowplowanalytics.snowplow.controller

import com.snowplowanalytics.snowplow.event.Event
import java.util.Collections
import java.util.UUID

class TrackerController internal constructor(val namespace: String, val endpoint: String) {
    var userAnonymisation: Boolean = false

    /** The events tracked so far, each with whether the user was anonymised. */
    val tracked: MutableList<Pair<Event, Boolean>> = Collections.synchronizedList(mutableListOf())

    fun track(event: Event): UUID {
        tracked += event to userAnonymisation
        return UUID.randomUUID()
    }
}
