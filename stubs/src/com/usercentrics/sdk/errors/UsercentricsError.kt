// Stand-in for the Usercentrics consent SDK (not served here): the error isReady() hands over.
package com.usercentrics.sdk.errors

class UsercentricsError(val message: String, val cause: Throwable? = null)
