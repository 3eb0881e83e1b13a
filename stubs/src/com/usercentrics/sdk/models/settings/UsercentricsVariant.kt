// Stand-in for the Usercentrics consent SDK (not served here): the legal framework the settings follow.
package com.usercentrics.sdk.models.settings

enum class UsercentricsVariant { DEFAULT }
