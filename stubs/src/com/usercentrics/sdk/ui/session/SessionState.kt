// Stand-in for the Usercentrics consent SDK (not served here): one showing of the banner; after release()
// its buttons do nothing.
package com.usercentrics.sdk.ui.session

interface SessionState {
    val isReleased: Boolean
    fun release()
}

class SessionStateImpl : SessionState {
    @Volatile
    override var isReleased = false
        private set

    override fun release() {
        isReleased = true
    }
}
