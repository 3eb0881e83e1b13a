// Stand-in for Cloud Firestore's Source (not served here): where a read is answered from.
package com.google.firebase.firestore

enum class Source { DEFAULT, SERVER, CACHE }
