// Stand-in for Firebase Performance (not served here): holds the collection switch; measures nothing.
package com.google.firebase.perf

import com.google.firebase.Firebase
import com.google.firebase.perf.metrics.Trace

class FirebasePerformance private constructor() {
    var isPerformanceCollectionEnabled = true

    fun newTrace(name: String) = Trace(name)

    companion object {
        private val instance = FirebasePerformance()
        @JvmStatic fun getInstance(): FirebasePerformance = instance
    }
}

val Firebase.performance: FirebasePerformance get() = FirebasePerformance.getInstance()
