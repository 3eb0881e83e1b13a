/*
 * Drives a consent banner: show or showLayer stores a one-shot completion and asks
 * Usercentrics.instance for a UI factory, whose result arrives in FirstLayerCallback. That
 * callback picks a layout and hands FirstLayerShowAction to ContextUtils.runOnMainThread, which
 * builds or reuses a single BannerPresenter wired to UiEventListener. When the presenter reports
 * saved consents, the listener passes them to the completion, and reset tears down the presenter,
 * the completion and the shared ConsentHandler state.
 */
package cmp

import android.content.Context
import com.usercentrics.sdk.BannerSettings
import com.usercentrics.sdk.Usercentrics
import com.usercentrics.sdk.UsercentricsLayout
import com.usercentrics.sdk.UsercentricsSDK
import com.usercentrics.sdk.ui.banner.BannerLayoutResolver
import com.usercentrics.sdk.ui.predefinedui.ConsentServiceBridge
import com.usercentrics.sdk.ui.predefinedui.CategoryKeys
import com.usercentrics.sdk.v2.settings.data.TextConfig
import com.usercentrics.sdk.ui.predefinedui.StoredConsents
import com.usercentrics.sdk.ui.coordinator.Coordinator
import com.usercentrics.sdk.ui.coordinator.SecondLayerRequest
import com.usercentrics.sdk.ui.predefinedui.ConsentHandler
import com.usercentrics.sdk.ui.predefinedui.PredefinedUIFactoryHolder
import com.usercentrics.sdk.ui.theme.Theme
import com.usercentrics.sdk.ui.util.ContextUtils
import java.lang.ref.WeakReference

class ConsentUiController(
    context: Context,
    private val settings: BannerSettings?
) {
    /**
     * Held weakly so the controller does not keep the context alive; once it is collected, the
     * first layer is not shown and toasts are skipped.
     */
    private val contextRef = WeakReference(context)
    private var firstLayer: BannerPresenter? = null
    /**
     * Stored per showLayer call, so a second call before saving replaces the earlier completion,
     * which then never fires; cleared on save and by reset.
     */
    private var callback: ((UsercentricsConsentUserResponse?) -> Unit)? = null

    val context: Context?
        get() = contextRef.get()

    fun show(completion: (UsercentricsConsentUserResponse?) -> Unit) {
        // A null settings or styling gives a null layout, which FirstLayerCallback replaces with
        // the layout from the fetched settings.
        val layout = settings?.firstLayerStyling?.layout
        showLayer(layout, completion)
    }

    fun showLayer(layout: UsercentricsLayout?, callback: (UsercentricsConsentUserResponse?) -> Unit) {
        // Assigned before the local below shadows the parameter name; that local is the factory
        // callback, not the completion.
        this.callback = callback
        val consentService: UsercentricsSDK = Usercentrics.instance
        val callback = FirstLayerCallback(layout, this, consentService)
        consentService.fetchUIFactory(settings?.variantName, layout?.getKey(), callback)
    }

    fun reset() {
        firstLayer?.hideBanner()
        firstLayer = null
        callback = null
        // Also clears the shared ConsentHandler, which getOrCreateFirstLayer fills only when it
        // builds a new presenter.
        resetHandler()
    }

    inner class UiEventListener : Coordinator {
        override fun onConsentsSaved(consentsResponse: UsercentricsConsentUserResponse?) {
            // Must run before reset, which discards the completion; a repeated save event then
            // finds it null and delivers nothing.
            callback?.invoke(consentsResponse)
            callback = null
            reset()
        }

        override fun onStateChanged(layerRequest: SecondLayerRequest) {
            // Does nothing when no presenter exists, such as after reset.
            firstLayer?.showSecondLayer(layerRequest)
        }

        override fun onToast(message: String?) {
            context?.let {
                ContextUtils.showToast(it, message.orEmpty())
            }
        }
    }

    private fun getOrCreateFirstLayer(
        aContext: Context,
        consentService: UsercentricsSDK,
        colorAccent: Int?,
        isDialog: Boolean,
        holder: PredefinedUIFactoryHolder
    ): BannerPresenter {
        // An existing presenter is returned as is, so the accent color, dialog flag and holder of
        // later calls are ignored until reset.
        firstLayer?.let { return it }

        val factory = holder.getFactory()
        // Runs only when a new presenter is built, so ConsentHandler holds the stored consents of
        // the holder that created it.
        loadConsents(
            consentService,
            holder.getStoredConsents(),
            factory.getSettings().getData().getLabels().getToggleLabels()
        )

        val theme = Theme.create(
            factory.getSettings().getData().getCustomization(),
            settings?.general
        )
        val presenter = BannerPresenter(
            aContext,
            theme,
            settings,
            colorAccent,
            isDialog,
            UiEventListener(),
            factory
        )
        firstLayer = presenter
        return presenter
    }

    private fun loadConsents(
        consentService: UsercentricsSDK,
        storedConsents: StoredConsents?,
        toggleLabels: TextConfig?
    ) {
        if (storedConsents == null) {
            return
        }
        val categoryKeys = CategoryKeys(storedConsents.getCategoryKeys())
        ConsentHandler.initialize(
            categoryKeys,
            storedConsents.getConsents(),
            ConsentServiceBridge(consentService),
            toggleLabels
        )
    }

    private fun resetHandler() {
        ConsentHandler.clear()
    }

    // Receives the factory holder and shows the first layer on the UI thread,
    // falling back to the layout from the loaded settings when none was given.
    private class FirstLayerCallback(
        private val layout: UsercentricsLayout?,
        private val controller: ConsentUiController,
        private val consentService: UsercentricsSDK
    ) : Function1<PredefinedUIFactoryHolder, Unit> {

        override fun invoke(holder: PredefinedUIFactoryHolder) {
            // An explicit layout from showLayer wins; only when it is null is the first-layer
            // layout from the fetched settings resolved.
            val resolvedLayout = this.layout
                ?: BannerLayoutResolver.resolve(
                    holder.getFactory().getSettings().getData().getFirstLayer().getLayout()
                )

            // If the context has been collected by the time the factory arrives, nothing is shown
            // and the completion is not called from here.
            controller.context?.let { context ->
                ContextUtils.runOnMainThread(
                    context,
                    FirstLayerShowAction(
                        controller,
                        context,
                        consentService,
                        resolvedLayout,
                        holder
                    )
                )
            }
        }

        private class FirstLayerShowAction(
            private val controller: ConsentUiController,
            private val context: Context,
            private val consentService: UsercentricsSDK,
            private val layout: UsercentricsLayout,
            private val holder: PredefinedUIFactoryHolder
        ) : () -> Unit {

            override fun invoke() {
                val colorAccent = controller.settings?.firstLayerStyling?.overlayColor
                // Only UsercentricsLayout.Dialog yields true; every other resolved layout is
                // passed as false.
                val isDialog = layout == UsercentricsLayout.Dialog
                val presenter = controller.getOrCreateFirstLayer(
                    context,
                    consentService,
                    colorAccent,
                    isDialog,
                    holder
                )
                presenter.showLayout(layout)
            }
        }
    }
}
