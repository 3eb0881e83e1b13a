/*
 * Shows a supplied FrameLayout, such as a WebChromeClient custom view, full screen inside a
 * title-less dialog. newInstance stores the view and its CustomViewCallback in plain fields, and
 * onViewCreated swaps the inflated layout's children for that view. Back presses and
 * removeFragment remove the fragment and report the view as hidden, and onDetach reports it as
 * well. The fields are not saved with the fragment, so a fragment recreated by the system has
 * neither and shows only its inflated layout.
 */
package dk.jp.android.utils

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient.CustomViewCallback
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.R.layout as LayoutRes
import app.util.applyLocaleContext

open class FullscreenDialogFragment : AppCompatDialogFragment() {
    private var customView: FrameLayout? = null
    private var customViewCallback: CustomViewCallback? = null

    /**
     * Returns null when the host is any other activity, which makes removeFragment do nothing.
     */
    private fun getArticleListActivity(): ArticleListActivity? {
        return activity as? ArticleListActivity
    }

    /**
     * The fragment is removed and the callback notified only when the host is ArticleListActivity.
     */
    fun removeFragment() {
        getArticleListActivity()?.let { articleListActivity ->

            articleListActivity.supportFragmentManager.beginTransaction().remove(this).commit()
            customViewCallback?.onCustomViewHidden()
        }
    }

    fun setCustomViewCallback(callback: CustomViewCallback?) {
        customViewCallback = callback
    }

    fun setCustomView(customView: FrameLayout?) {
        this.customView = customView
    }

    override fun onAttach(context: Context) {
        // The host context is wrapped by applyLocaleContext before the fragment attaches to it.
        super.onAttach(context.applyLocaleContext())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // setStyle has to run before the dialog is created for the no-title style to take effect.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return object: AppCompatDialog(requireActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            override fun onAttachedToWindow() {
                super.onAttachedToWindow()

                // Created enabled, so it intercepts back presses as soon as it is registered.
                val onBackPressedCallback = object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        removeFragment()
                    }

                }
                // The fragment is the lifecycle owner here, so the callback is dropped when the
                // fragment is destroyed.
                requireActivity().onBackPressedDispatcher.addCallback(this@FullscreenDialogFragment, onBackPressedCallback)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // The result of super is discarded; the layout is inflated without attaching, as the
        // fragment manager adds it.
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(
            LayoutRes.fragment_fullscreen_dialog,
            container,
            false
        )
    }

    override fun onDetach() {
        // Reports the custom view as hidden whenever the fragment leaves its activity, whatever
        // the reason.
        customViewCallback?.onCustomViewHidden()

        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The custom view is added only when a view was supplied and the root of the layout is a
        // ConstraintLayout.
        customView?.also { customView ->
            (view as? ConstraintLayout)?.also { constraintLayout ->
                constraintLayout.removeAllViews()
                constraintLayout.addView(customView, ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
                // ConstraintSet needs an id on each child, and the view handed in may have none.
                if (customView.id == View.NO_ID) customView.id = View.generateViewId()

                ConstraintSet().apply {
                    // Cloning copies the layout's current constraints so that applyTo keeps them
                    // and only adds the four edge connections.
                    clone(constraintLayout)
                    connect(customView.id, ConstraintSet.START, id, ConstraintSet.START)
                    connect(customView.id, ConstraintSet.END, id, ConstraintSet.END)
                    connect(customView.id, ConstraintSet.TOP, id, ConstraintSet.TOP)
                    connect(customView.id, ConstraintSet.BOTTOM, id, ConstraintSet.BOTTOM)
                }.applyTo(constraintLayout)
            }
        }
    }

    companion object {
        /**
         * Passes the view and callback in through setters instead of arguments, so they exist only
         * on this instance.
         */
        fun newInstance(frameLayout: FrameLayout, customViewCallback: CustomViewCallback?) = FullscreenDialogFragment().apply {
            setCustomView(frameLayout)
            setCustomViewCallback(customViewCallback)
        }
    }
}
