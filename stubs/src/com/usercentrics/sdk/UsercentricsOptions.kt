// Stand-in for the Usercentrics consent SDK (not served here): the options initialize() takes.
package com.usercentrics.sdk

data class UsercentricsOptions(val settingsId: String)
