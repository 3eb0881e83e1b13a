/*
 * Shows a paywall whose message and button depend on three flags that newInstance stores in the
 * arguments and onCreate reads back into fields. onCreateView then builds the view for exactly one
 * state, in priority order: loading, device limit, logged in without access, not logged in. The
 * login button reaches the parent fragment through a weak reference that is set in onCreateView
 * and cleared in onDetach. Without arguments the fields keep their false defaults, so the
 * not-logged-in state is shown.
 */
package dk.jp.android.features.articleView

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.CallSuper
import androidx.annotation.StringRes
import databinding.PaywallBinding
import dk.jp.android.features.shared.BaseFragment
import java.lang.ref.WeakReference
import dk.jp.android.R.string as AppStringResources
import app.util.openUriIfOnline
import app.util.toVisibility

class PaywallFragment : BaseFragment() {
    interface OnFragmentInteractionListener {
        fun onActionClicked()
    }

    var waitingForAccessData = false
    var userLoggedIn = false
    var deviceLimitReached = false

    var listenerRef : WeakReference<OnFragmentInteractionListener>? = null

    companion object {
        fun newInstance(waitingForAccessDataGettingUpdated : Boolean, userLoggedIn : Boolean, hasDeviceLimitBeenReached: Boolean) =
            PaywallFragment().also {
                it.arguments = Bundle().apply {
                    putBoolean("waitingForAccessDataGettingUpdated", waitingForAccessDataGettingUpdated)
                    putBoolean("userLoggedIn", userLoggedIn)
                    putBoolean("hasDeviceLimitBeenReached", hasDeviceLimitBeenReached)
                }
            }

        /**
         * Reached only from the device-limit button lambda in onCreateView, and uses the clicked
         * view's context to open the page.
         */
        private fun openDevicesPage(view: View) {
            openUriIfOnline(view.context, "https://account.example/devices")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View {

        val binding = PaywallBinding.inflate(inflater, container, false)

        // Make it invisible for now
        binding.root.visibility = View.INVISIBLE

        // The order sets priority: with waitingForAccessData and deviceLimitReached both true,
        // only the loading state is shown.
        if (waitingForAccessData) {
            // Null message and button text hide both views; updateLoadingState then shows the
            // loading view and hides the content.
            bindMessageAndButton(binding, message = null, buttonText = null, buttonOnClick = null)
            updateLoadingState(binding, true)
        }
        else if (deviceLimitReached) {
            bindMessageAndButton(
                binding,
                message = AppStringResources.paywall_devicelimit_reached,
                buttonText = AppStringResources.paywall_device_limit_admin,
                buttonOnClick = { openDevicesPage(it) }
            )

            updateLoadingState(binding, false)
        }
        else if (userLoggedIn) {
            bindMessageAndButton(
                binding,
                message = AppStringResources.paywall_no_access,
                buttonText = null,
                buttonOnClick = null
            )

            // Forces GONE whatever visibility toVisibility gives for a missing button text.
            binding.button.visibility = View.GONE

            updateLoadingState(binding, false)
        }
        else {
            bindMessageAndButton(
                binding,
                message = AppStringResources.paywall_not_loggedin,
                buttonText = AppStringResources.paywall_login_button_title,
                buttonOnClick = { notifyListener(it) }
            )

            updateLoadingState(binding, false)
        }

        // Done styling, make the view visible to the user
        binding.root.visibility = View.VISIBLE

        // Parent fragment must implement the listener
        if (parentFragment is OnFragmentInteractionListener) {
            // The listener is the parent fragment, not the activity, so the fragment has to be
            // added as a child of a fragment that implements the interface.
            listenerRef = WeakReference(parentFragment as OnFragmentInteractionListener)
        }
        else {
            // Throwing here stops view creation, so an unsuitable host fails on first display
            // rather than on the first click.
            throw RuntimeException("$context must implement OnFragmentInteractionListener").fillInStackTrace()
        }

        return binding.root
    }

    fun updateLoadingState(binding: PaywallBinding, isAccessDataLoading : Boolean) {
        // Loading and content are always given opposite visibility values.
        binding.loading.visibility = isAccessDataLoading.toVisibility()
        binding.content.visibility = (!isAccessDataLoading).toVisibility()
    }

    fun bindMessageAndButton(
        binding: PaywallBinding,
        @StringRes message: Int?,
        @StringRes buttonText: Int?,
        buttonOnClick: ((View) -> Unit)?) {

        with(binding.message) {
            // A null resource gives null text, and the view is hidden.
            text = message?.let { getString(it) }
            visibility = (message != null).toVisibility()
        }

        with(binding.button) {
            text = buttonText?.let { getString(it) }
            visibility = (buttonText != null).toVisibility()
            // A listener is set even when buttonOnClick is null; clicks then do nothing.
            setOnClickListener { buttonOnClick?.invoke(it) }
        }
    }

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // If the arguments lack this key the default is true, so the loading state is shown.
            waitingForAccessData = it.getBoolean("waitingForAccessDataGettingUpdated", true)
            userLoggedIn = it.getBoolean("userLoggedIn", false)
            deviceLimitReached = it.getBoolean("hasDeviceLimitBeenReached", false)
        }
    }

    @CallSuper
    override fun onDetach() {
        // After clearing, notifyListener does nothing until onCreateView sets a new reference.
        listenerRef?.clear()
        super.onDetach()
    }

    private fun notifyListener(view: View) {
        // Does nothing if the reference is unset, cleared, or its parent has been
        // garbage-collected.
        listenerRef?.get()?.onActionClicked()
    }
}
