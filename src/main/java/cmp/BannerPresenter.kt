package cmp

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.usercentrics.sdk.BannerSettings
import com.usercentrics.sdk.LegalLinksSettings
import com.usercentrics.sdk.UsercentricsLayout
import com.usercentrics.sdk.ui.banner.BannerContainerView
import com.usercentrics.sdk.ui.banner.BannerFactory
import com.usercentrics.sdk.ui.banner.BannerLayout
import com.usercentrics.sdk.ui.banner.BannerLayoutImpl
import com.usercentrics.sdk.ui.coordinator.Coordinator
import com.usercentrics.sdk.ui.coordinator.SecondLayerRequest
import com.usercentrics.sdk.ui.firstlayer.LayoutModel
import java.lang.ref.WeakReference
import com.usercentrics.sdk.ui.secondlayer.SecondLayerModel
import com.usercentrics.sdk.ui.session.SessionState
import com.usercentrics.sdk.ui.session.SessionStateImpl
import dk.jp.android.R
import com.usercentrics.sdk.ui.predefinedui.UiHolder
import com.usercentrics.sdk.ui.theme.Theme
import com.usercentrics.sdk.ui.util.ContextUtils

/**
 * Presenter that manages the lifecycle and presentation of consent UI components.
 */
class BannerPresenter(
    context: Context,
    val theme: Theme,
    private val settings: BannerSettings?,
    statusBarColorOverride: Int?,
    dialogLayoutOverride: Boolean,
    private val coordinator: Coordinator,
    private val uiHolder: UiHolder
) {
    // -------------------------------------------------------------------------
    // State Holders (Must be nullable to allow release)
    // -------------------------------------------------------------------------

    // Holds the session state for the banner UI.
    private var sessionState: SessionState? = null

    // Contains the layout and rendering logic for the banner.
    // Null when banner is not in use (after releaseViews).
    private var bannerLayout: BannerLayout? = null

    // The root view container for the banner UI.
    // Null when banner is not in use (after releaseViews).
    private var bannerView: BannerContainerView? = null

    // Dialog instance for showing the banner.
    // Null when dialog is not in use (after releaseViews).
    private var dialog: AlertDialog? = null

    // Stores the original status bar color to restore it later.
    // Final property determined on initialization.
    private val statusBarColor: Int?

    // Weak reference to avoid leaking the context.
    // Final property determined on initialization.
    private val contextRef: WeakReference<Context?> = WeakReference(context)

    // Determines if the dialog layout should be used, based on device orientation/screen size.
    private val useDialogLayout: Boolean by lazy {
        // Both checks return false once the context has been collected, so the value then settles
        // on the non-dialog layout for the presenter's lifetime.
        if (isLandscape() || isLargeScreen()) true else false
    }

    // Determines the presentation mode based on the settings or defaults to BOTH.
    private val presentationMode: LegalLinksSettings by lazy {
        // Falls back to BOTH when there are no settings, no general section, or no links value.
        settings?.let { settings ->
            settings.general?.links
        } ?: LegalLinksSettings.BOTH
    }

    // Context resolved from the stored context, used to build the UI.
    private val resolvedContext: Context? = getContext()?.let { ContextUtils.resolve(it) }

    /**
     * The status bar color is read before any banner work, so it holds the color to restore later.
     * It is null if the context is not an Activity.
     */
    init {
        val activity = getContext() as? Activity
        statusBarColor = activity?.window?.statusBarColor

        // Only initialize while the context is still available
        getContext()?.let { context ->
            sessionState = SessionStateImpl()

            // Use the resolved context for UI
            val contextToUse = resolvedContext ?: ContextUtils.resolve(context)

            // Create and configure the root view container for the banner.
            val container = BannerContainerView(context, theme, contextToUse).apply {
                id = R.id.ucBannerContainer // Set a unique ID for identification
                visibility = View.INVISIBLE // Initially hidden until shown
            }

            // Initialize the banner layout logic with the current theme and state.
            bannerLayout = BannerLayoutImpl(
                context,
                theme,
                statusBarColorOverride,
                container,
                dialogLayoutOverride
            )

        // bannerLayout was assigned just above, so the !! below cannot throw here.
        bannerView = container

        // --------------------------------------------------------------------
        // Dialog hosting the banner layout's view.
        //
        // Closing it reports the closed UI response to the coordinator.
        // --------------------------------------------------------------------
        dialog = BannerFactory.createDialog(
            context = contextToUse,
            view = bannerLayout!!.view,
            enableBackPressToDismiss = settings?.general?.disableSystemBackButton != true,
            useDarkStatusBar = settings?.general?.statusBarColor != null,
            isFullscreen = settings?.general?.windowFullscreen ?: false,
            onDismissRequested = {
                val uiResponse = uiHolder.localeSource.close()
                coordinator.onConsentsSaved(uiResponse.toUserConsentResponse())
            }
        )

            // Setup runs only after the view and the dialog are assigned.
            bannerLayout?.setup()
        }
    }

    // -------------------------------------------------------------------------
    // Lifecycle Management
    // -------------------------------------------------------------------------

    /**
     * Cleans up all views and references to prevent memory leaks.
     */
    fun releaseViews() {
        // Release the session state before dropping the reference, because nothing else can reach
        // it afterwards.
        sessionState?.release()
        sessionState = null

        // Only the reference is dropped here. A showing dialog is dismissed by
        // dismissDialogEffectively before this runs.
        dialog = null

        bannerView = null
        bannerLayout = null
    }

    /**
     * Hides the banner layout and releases all views.
     * If the context is no longer usable, the dialog is not dismissed and only the views are released.
     */
    fun hideBanner() {
        bannerView?.hide()
        // After a release, bannerLayout is null, so a repeated call dismisses directly and only
        // releases again. Otherwise dismissal waits for the layout's dismiss callback.
        bannerLayout?.dismiss { dismissDialogEffectively() } ?: dismissDialogEffectively()

        // This runs at once and does not wait for the dismiss callback above.
        restoreStatusBarColor()
    }

    /**
     * Views are released on every path. The dialog is left undismissed only when a still-present
     * context is inactive. A collected context falls through to the dismiss.
     */
    private fun dismissDialogEffectively() {
        getContext()?.let { context ->
            if (ContextUtils.isInactive(context)) {
                releaseViews()
                return
            }
        }

        // Dismiss only a dialog that is actually showing.
        if (dialog?.isShowing == true) {
            dialog?.dismiss()
        }

        releaseViews()
    }

    private fun getContext(): Context? = contextRef.get()

    private fun isLandscape(): Boolean {
        val ctx = getContext() ?: return false
        return ctx.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    private fun isLargeScreen(): Boolean {
        val ctx = getContext() ?: return false
        // The mask isolates the size bucket, so both LARGE and XLARGE count as large.
        val screenSize = ctx.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    private fun restoreStatusBarColor() {
        // Restoring happens only when an override color was configured. The color captured at
        // construction is used, not the override.
        settings?.general?.statusBarColor?.let { _ ->
            val activity = getContext() as? Activity ?: return
            val window = activity.window ?: return

            statusBarColor?.let {
                window.statusBarColor = it
            }
        }
    }

    // -------------------------------------------------------------------------
    // Show First Layer / Banner Display
    // -------------------------------------------------------------------------

    fun showLayout(layout: UsercentricsLayout) {
        // sessionState!! throws if this is called after releaseViews, or if the context was
        // already gone at construction.
        val layoutModel = LayoutModel(
            layout = layout,
            theme = uiHolder.content.customization.theme,
            localeSource = uiHolder.localeSource,
            colorConfig = uiHolder.content.customization.buttonConfig.colorConfig,
            sdkTheme = theme,
            firstLayerStyling = settings?.firstLayerStyling,
            logo = settings?.general?.logo,
            presentationMode = presentationMode,
            coordinator = coordinator,
            sessionState = sessionState!!,
            useDialogLayout = useDialogLayout,
            externalTextConfig = uiHolder.content.customization.buttonConfig.externalTextConfig,
            statusBarColorOverride = settings?.general?.statusBarColor
        )

        // Does nothing once the views have been released.
        bannerView?.showFirstLayer(
            layoutModel = layoutModel,
            layoutData = layout,
            backgroundOverride = settings?.firstLayerStyling?.backgroundColor,
            cornerRadiusOverride = settings?.firstLayerStyling?.cornerRadius
        )
    }

    fun showSecondLayer(layerRequest: SecondLayerRequest) {
        // Returns without showing anything if the context has been collected.
        val context = getContext() ?: return

        settings?.secondLayerStyling

        // sessionState!! throws after releaseViews, the same as in showLayout.
        val secondLayerModel = SecondLayerModel(
            context = context,
            sessionState = sessionState!!,
            localeSource = uiHolder.localeSource,
            themeProvider = uiHolder.themeProvider,
            externalLinkConfig = uiHolder.content.customization.externalLinkConfig,
            externalTexts = uiHolder.content.externalTexts,
            // The second layer is built without a view override.
            viewToShow = null,
            layerRequest = layerRequest,
            logo = settings?.general?.logo,
            buttonConfig = uiHolder.content.customization.buttonConfig,
            theme = theme,
            useDialogLayout = useDialogLayout,
            coordinator = coordinator,
            presentationMode = presentationMode,
            statusBarColorOverride = settings?.general?.statusBarColor
        )

        bannerView?.showSecondLayer(secondLayerModel)
    }
}
