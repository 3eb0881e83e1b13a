/*
 * Returns fixed log tag strings, one function for each remote-config or tracking class.
 */
package app.config

/**
 * Log tags of the remote-config and tracking classes.
 */
object LogTags {
    fun startup() = "StartupInitializer"
    fun updateChecker() = "UpdateChecker"
    fun statusMessage() = "StatusMessageHandler"
    fun subscriptionMatrix() = "SubscriptionMatrix"
    fun cookieWallReplacement() = "CookieWallReplacementHandler"
    fun oneTimeDialog() = "OneTimeDialogManager"
    fun gemius() = "GemiusTracker"
    /**
     * The tracking tag is the string AdsRepository.
     */
    fun tracking() = "AdsRepository"
}
