package dk.jp.android

/** The app's feature switches for this build, as the code reads them. */
object BuildFlags {
    const val debug = BuildConfig.DEBUG
    const val adsEnabled = true
    const val isPremium = false
    const val syncEnabled = true
    const val contentSourceImpactEnabled = true
    const val readArticlesEnabled = true
    const val nativeAppBannersEnabled = true
    const val showLockedIndicator = true
    const val adManagerEnabled = true
    const val uploadReleaseApk = true
    const val styledTitleEnabled = true
    const val partnerLogosDisabled = false
    /** Locked articles offer gifting them to someone without access. */
    const val giftEnabled = true
    /** The byline shows one row per author (name and title) instead of one line of names. */
    const val isAuthorListEnabled = false
    /** A one-line byline puts each name on a line of its own, without the prefix. */
    const val compactByline = false
    /** The article's top image comes before its video or top images and header. */
    const val placeImageFirst = false
    const val showPrivacyPolicyMessage = true
    /** The scopes the app asks the sign-in server for. */
    val oAuth_scopes = listOf("openid", "profile", "email")
    /** Shows the drawer header's debug button; on in debug builds. */
    const val debug_menu_enabled = BuildConfig.DEBUG
    /** Web embeds ask for the external-content consent before they load. */
    const val consentCheckEnabled = true
    /** The settings screen offers an entry that opens the consent settings. */
    const val consentEnabled = true
    /** Web embeds can be inspected with Chrome's remote debugging; on in debug builds. */
    const val webContentsDebuggingEnabled = BuildConfig.DEBUG
}
