// Stand-in for the Usercentrics consent SDK (not served here): the banner's view. The first layer shows
// the logo, title, message and the two buttons (deny all, accept all); the second layer lists the
// services by category with their stored status, above the same buttons.
package com.usercentrics.sdk.ui.banner

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cmp.BannerImage
import cmp.HeaderImage
import cmp.toUserConsentResponse
import com.usercentrics.sdk.PopupPosition
import com.usercentrics.sdk.SectionAlignment
import com.usercentrics.sdk.UsercentricsLayout
import com.usercentrics.sdk.ui.coordinator.Coordinator
import com.usercentrics.sdk.ui.firstlayer.LayoutModel
import com.usercentrics.sdk.ui.predefinedui.ConsentHandler
import com.usercentrics.sdk.ui.predefinedui.PredefinedUIConsentManager
import com.usercentrics.sdk.ui.secondlayer.SecondLayerModel
import com.usercentrics.sdk.ui.session.SessionState
import com.usercentrics.sdk.ui.theme.Theme
import com.usercentrics.sdk.v2.settings.data.UsercentricsLabels

class BannerContainerView(context: Context, private val theme: Theme, private val viewContext: Context) : FrameLayout(context) {

    fun showFirstLayer(layoutModel: LayoutModel, layoutData: UsercentricsLayout, backgroundOverride: Int?, cornerRadiusOverride: Int?) {
        val layer = layer(backgroundOverride ?: layoutModel.firstLayerStyling?.backgroundColor, cornerRadiusOverride)
        (layoutModel.firstLayerStyling?.headerImage as? HeaderImage.LogoSettings)?.let { logo(it)?.let(layer::addView) }
        val labels = layoutModel.externalTextConfig
        layer.addView(text(labels.title, 20f))
        layer.addView(text(labels.message, 14f))
        // The first layer here gets only the deny-all and accept-all buttons, and nothing calls
        // coordinator.onStateChanged, so it never opens the second layer; the Usercentrics SDK
        // banner's first layer also offers a link to the detailed settings.
        layer.addView(buttons(labels, layoutModel.sessionState, layoutModel.coordinator, layoutModel.localeSource))
        val bottom = layoutData == UsercentricsLayout.Layout(PopupPosition.BOTTOM)
        show(layer, if (bottom) Gravity.BOTTOM else Gravity.CENTER)
    }

    fun showSecondLayer(model: SecondLayerModel) {
        val layer = layer(null, null)
        layer.addView(text(model.externalTexts.title, 20f))
        val toggleLabels = ConsentHandler.toggleLabels
        ConsentHandler.categoryKeys?.keys?.forEach { category ->
            layer.addView(text(category, 16f))
            // In this stub each service's status is plain text without a toggle, so the only
            // choices are deny all or accept all; the Usercentrics SDK's second layer lets the
            // user switch categories or services one by one and save that choice.
            ConsentHandler.consentsIn(category).forEach {
                layer.addView(text(it.dataProcessor + ": " + (if (it.status) toggleLabels?.on else toggleLabels?.off), 14f))
            }
        }
        layer.addView(buttons(model.externalTexts, model.sessionState, model.coordinator, model.localeSource))
        show(layer, Gravity.CENTER)
    }

    fun hide() {
        visibility = View.GONE
    }

    private fun show(layer: View, gravity: Int) {
        removeAllViews()
        addView(layer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, gravity))
        visibility = View.VISIBLE
    }

    private fun layer(background: Int?, cornerRadius: Int?) = LinearLayout(viewContext).apply {
        orientation = LinearLayout.VERTICAL
        val padding = dp(16f)
        setPadding(padding, padding, padding, padding)
        this.background = GradientDrawable().apply {
            setColor(background ?: theme.backgroundColor)
            this.cornerRadius = dp((cornerRadius ?: 0).toFloat()).toFloat()
        }
    }

    /** Only a drawable logo is shown; the stand-in loads no image URLs. */
    private fun logo(settings: HeaderImage.LogoSettings): View? {
        val drawable = (settings.image as? BannerImage.ImageDrawable)?.drawable ?: return null
        val height = settings.heightInDp?.let { dp(it) } ?: LinearLayout.LayoutParams.WRAP_CONTENT
        return ImageView(viewContext).apply {
            setImageDrawable(drawable)
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height).apply {
                gravity = when (settings.alignment) {
                    SectionAlignment.START -> Gravity.START
                    SectionAlignment.END -> Gravity.END
                    else -> Gravity.CENTER_HORIZONTAL
                }
            }
        }
    }

    private fun text(value: String, sizeSp: Float) = TextView(viewContext).apply {
        text = value
        textSize = sizeSp
        setTextColor(theme.textColor)
    }

    /** A button pressed after the banner was released does nothing. */
    private fun buttons(labels: UsercentricsLabels, session: SessionState, coordinator: Coordinator, actions: PredefinedUIConsentManager) =
        LinearLayout(viewContext).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            addView(button(labels.denyAll) { if (!session.isReleased) coordinator.onConsentsSaved(actions.denyAll().toUserConsentResponse()) })
            addView(button(labels.acceptAll) { if (!session.isReleased) coordinator.onConsentsSaved(actions.acceptAll().toUserConsentResponse()) })
        }

    private fun button(label: String, onClick: () -> Unit) = Button(viewContext).apply {
        text = label
        setTextColor(theme.accentColor)
        setOnClickListener { onClick() }
    }

    private fun dp(value: Float) = (value * resources.displayMetrics.density).toInt()
}
