// Stand-in for the Usercentrics consent SDK (not served here): builds the SDK instance on initialize().
package com.usercentrics.sdk

import android.app.Application
import android.content.Context

interface UsercentricsSDKFactory {
    fun create(application: Application, options: UsercentricsOptions, context: Context?): UsercentricsSDK
}
