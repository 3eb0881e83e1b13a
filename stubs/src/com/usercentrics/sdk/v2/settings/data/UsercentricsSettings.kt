// Stand-in for the Usercentrics consent SDK (not served here): the settings the SDK would download for a
// settings id. The stand-in holds one set: the app's six consent-dependent services in two categories.
package com.usercentrics.sdk.v2.settings.data

class UsercentricsSettings(
    val services: List<UsercentricsService>,
    val categories: List<UsercentricsCategory>,
    private val labels: UsercentricsLabels,
    private val customization: UsercentricsCustomization?,
    private val firstLayer: FirstLayer,
    val overrides: List<Any>? = null,
    val version: String = "1.0.0",
) {
    fun getLabels() = labels
    fun getCustomization() = customization
    fun getFirstLayer() = firstLayer

    companion object {
        /** What the stand-in serves for any settings id. */
        val DEFAULT = UsercentricsSettings(
            services = listOf(
                UsercentricsService("ConsentDependentBannerAds", "ConsentDependentBannerAds", "marketing"),
                UsercentricsService("ExternalWebContent", "ExternalWebContent", "marketing"),
                UsercentricsService("uNl9XGnZC", "FirebaseAnalytics", "statistics"),
                UsercentricsService("2rhWushaj", "FirebasePerformance", "statistics"),
                UsercentricsService("rycTeqVoOiZm", "GemiusCookies", "statistics"),
                UsercentricsService("1QS3Ube6c", "SendingTrackingInfoToSnowplow", "statistics"),
            ),
            categories = listOf(
                UsercentricsCategory("marketing", "Marketing", "Ads and content from other sites"),
                UsercentricsCategory("statistics", "Statistics", "Measuring how the app is used"),
            ),
            labels = UsercentricsLabels(
                title = "Privacy settings",
                message = "We use cookies and similar technologies for ads, embedded content and statistics. " +
                    "You can change your choice later in the settings.",
                acceptAll = "Accept all",
                denyAll = "Deny all",
                toggleLabels = TextConfig(on = "On", off = "Off"),
            ),
            customization = null,
            firstLayer = FirstLayer("POPUP_CENTER"),
        )
    }
}

data class UsercentricsService(
    val templateId: String,
    val dataProcessor: String,
    val categorySlug: String,
    val subConsents: List<String> = emptyList(),
    val adminSettingsId: String = "",
)

data class UsercentricsCategory(val categorySlug: String, val label: String, val description: String, val isEssential: Boolean = false)

class UsercentricsLabels(
    val title: String,
    val message: String,
    val acceptAll: String,
    val denyAll: String,
    private val toggleLabels: TextConfig,
) {
    fun getToggleLabels() = toggleLabels
}

/** The words a service's status is shown with. */
data class TextConfig(val on: String, val off: String)

/** Colours from the admin settings; null leaves the SDK's own. */
data class UsercentricsCustomization(val primaryColor: Int?, val textColor: Int?, val layerBackgroundColor: Int?)

/** layout: POPUP_CENTER, POPUP_BOTTOM or DIALOG. */
class FirstLayer(private val layout: String?) {
    fun getLayout() = layout
}
