// Stand-in for Cloud Firestore's QueryDocumentSnapshot (not served here): maps a stored document onto a class by field name.
package com.google.firebase.firestore

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder

class QueryDocumentSnapshot internal constructor(val id: String, private val data: Any) {

    /** Like the real mapper: fields by name, unknown fields ignored, members marked @Exclude left alone. */
    fun <T> toObject(valueType: Class<T>): T = gson.fromJson(gson.toJsonTree(data), valueType)

    private companion object {
        val gson: Gson = GsonBuilder().setExclusionStrategies(object : ExclusionStrategy {
            override fun shouldSkipField(f: FieldAttributes): Boolean {
                if (f.getAnnotation(Exclude::class.java) != null) return true
                val getter = "get" + f.name.replaceFirstChar { it.uppercase() }
                return f.declaringClass.declaredMethods.any {
                    it.name == getter && it.parameterCount == 0 && it.isAnnotationPresent(Exclude::class.java)
                }
            }

            override fun shouldSkipClass(clazz: Class<*>): Boolean = false
        }).create()
    }
}
