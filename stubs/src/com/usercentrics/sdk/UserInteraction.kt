// Stand-in for the Usercentrics consent SDK (not served here): how the user left the banner.
package com.usercentrics.sdk

enum class UserInteraction { ACCEPT_ALL, DENY_ALL, NO_INTERACTION }
