// Stand-in for the Snowplow tracker's event types (not served here): an event with the context
// entities attached to it.
package com.snowplowanalytics.snowplow.event

import com.snowplowanalytics.snowplow.payload.SelfDescribingJson

interface Event {
    val entities: List<SelfDescribingJson>
}

abstract class AbstractEvent : Event {
    override var entities: List<SelfDescribingJson> = emptyList()
        protected set

    fun entities(entities: List<SelfDescribingJson>): AbstractEvent {
        this.entities = entities.toList()
        return this
    }
}
