/*
 * Shows the app's bundled open-source license page in a dialog. showLicenses removes any fragment
 * already shown under the tag, records the transaction on the back stack and shows this fragment.
 * onCreateDialog builds an AlertDialog whose content is a WebView loading the HTML asset, with an
 * OK button that dismisses it.
 */
package dk.jp.android.features.openSourceLicenses

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment

class OpenSourceLicensesDialogFragment : DialogFragment() {
    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    fun showLicenses(activity: AppCompatActivity) {
        val fm = activity.supportFragmentManager
        val ft = fm.beginTransaction()
        // Any dialog already shown under this tag is looked up so it can be removed.
        val prev = fm.findFragmentByTag("dialog_licenses")
        if (prev != null)
            ft.remove(prev)
        // Back navigation can then reverse the transaction.
        ft.addToBackStack(null)
        this.show(ft, "dialog_licenses")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use a WebView to display the file
        val wv = WebView(requireActivity())
        wv.loadUrl("file:///android_asset/open_source_licenses.html")
        return AlertDialog.Builder(requireActivity()).setTitle("Open Source Licenses").setView(wv)
            .setPositiveButton("OK", this::dismissDialog).create()
    }
}
