// Stand-in for Firebase Performance's Trace (not served here): records its start, stop and
// attributes in memory; nothing is uploaded.
package com.google.firebase.perf.metrics

class Trace(val name: String) {
    val attributes = mutableMapOf<String, String>()
    var startedAt = 0L
        private set
    var stoppedAt = 0L
        private set

    fun start() { startedAt = System.currentTimeMillis() }
    fun stop() { stoppedAt = System.currentTimeMillis() }
    fun putAttribute(attribute: String, value: String) { attributes[attribute] = value }
}
