// Stand-in for Cloud Firestore's @IgnoreExtraProperties (not served here): document fields without a member are skipped.
package com.google.firebase.firestore

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class IgnoreExtraProperties
