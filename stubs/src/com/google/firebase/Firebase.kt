// Stand-in for Firebase (not served here): the entry object that the Firebase extensions hang on.
package com.google.firebase

object Firebase
