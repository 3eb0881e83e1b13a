// Stand-in for the Usercentrics consent SDK (not served here): where the first layer sits.
package com.usercentrics.sdk

sealed class UsercentricsLayout {
    data class Layout(val position: PopupPosition) : UsercentricsLayout()
    object Dialog : UsercentricsLayout()

    /** The name the settings use for this layout. */
    fun getKey(): String = when (this) {
        is Layout -> "POPUP_" + position.name
        Dialog -> "DIALOG"
    }
}

enum class PopupPosition { CENTER, BOTTOM }
