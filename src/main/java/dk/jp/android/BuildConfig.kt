package dk.jp.android

/** The build's constants (Gradle would generate this class); the code reads these fields. */
object BuildConfig {
    const val DEBUG = true
    const val APPLICATION_ID = "dk.jp.android"
    const val BUILD_TYPE = "debug"
    const val VERSION_NAME = "1.0"
    const val VERSION_CODE = 1
    /** Article links carry their id as "12345.ece" (true) or "ECE12345" (false). */
    const val ECE_SUFFIX_URLS = true
    /** The consent platform shows and keeps the user's choices. */
    const val usercentricsEnabled = true
    const val USERCENTRICS_ID = "local"
    /** The audio analytics' key, which signs each upload (the backend stand-in knows it). */
    const val AUDIO_ANALYTICS_API_KEY = "local"
    /**
     * Content comes from the backend's front pages, or, with the system property app.sources set to
     * "firestore", from Firestore's menus, list templates and articles (the Firestore flavour).
     */
    val USE_FRONTPAGE_SOURCES: Boolean get() = System.getProperty("app.sources") != "firestore"
    const val USE_HISTORY = true
    const val USE_REMOTE_READING_LIST = true
    const val USE_NEW_AUTH_FLOW = true
    /** The fake-flow manager wraps the auth manager; in its real state (the only one set) it passes every call on. */
    const val USE_FAKE_FLOWS = true
}
