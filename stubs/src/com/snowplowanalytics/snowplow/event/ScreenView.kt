// Stand-in for the Snowplow tracker's screen-view event (not served here).
package com.snowplowanalytics.snowplow.event

import java.util.UUID

class ScreenView(val name: String, val id: UUID? = null) : AbstractEvent()
