// Stand-in for Firebase's network failure exception (not served here).
package com.google.firebase

class FirebaseNetworkException(message: String) : Exception(message)
