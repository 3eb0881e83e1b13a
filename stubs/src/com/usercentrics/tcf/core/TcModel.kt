// Stand-in for the Usercentrics consent SDK's TCF encoder (not served here): the parts of a TC string's
// model that decide which segments follow the core one.
package com.usercentrics.tcf.core

class TcModel(
    private val publisherConsents: Set<Int> = emptySet(),
    private val vendorsDisclosed: Set<Int> = emptySet(),
) {
    fun hasPublisherTc() = publisherConsents.isNotEmpty()
    fun hasVendorsDisclosed() = vendorsDisclosed.isNotEmpty()
}

enum class TcfSegment { CORE, PUBLISHER_TC, VENDORS_DISCLOSED }
