// Stand-in for the Gemius audience SDK's event base (not served here): the event types the app sends.
package com.gemius.sdk.audience

open class BaseEvent {
    enum class EventType { FULL_PAGEVIEW }

    private var eventType: EventType? = null

    fun setEventType(type: EventType) { eventType = type }
}
