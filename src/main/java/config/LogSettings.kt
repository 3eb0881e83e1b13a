package config

import dk.jp.android.BuildConfig

/** Logging goes to logcat in debug builds, to Crashlytics otherwise (see JPLog). */
object LogSettings {
    const val enabled = BuildConfig.DEBUG
}
