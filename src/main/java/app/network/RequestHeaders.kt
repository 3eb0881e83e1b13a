package app.network

import okhttp3.Request

/** Adds the header when there is a value; without one the request goes out without it. */
fun Request.Builder.addOptionalHeader(name: String, value: String?): Request.Builder =
    if (value != null) addHeader(name, value) else this
