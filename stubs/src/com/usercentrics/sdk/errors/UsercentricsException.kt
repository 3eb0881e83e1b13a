// Stand-in for the Usercentrics consent SDK (not served here): the SDK's exceptions.
package com.usercentrics.sdk.errors

open class UsercentricsException(message: String) : Exception(message)

class NotInitializedException : UsercentricsException("Usercentrics was not initialized")

class NotReadyException : UsercentricsException("Usercentrics is not ready")
