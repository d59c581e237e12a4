/*
 * Handles picks made in the application chooser dialog. Installing an entry hides the fragment's
 * button row, shows its embedded browser on the entry's download URL and closes the chooser.
 * Removing an entry adds it to the fragment's appAdapter. Every callback reads views through
 * setup.fragment, so the fragment's view must exist when a callback fires.
 */
package io.velvitor.fragment.info

import android.content.Context
import androidx.appcompat.app.AlertDialog
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout

import io.velvitor.R

class ChooseApplicationListener(
        val context: Context,
        val dialog: AlertDialog,
        private val setup: ViewCreatedSetup
) : VnnSettingsFragment.IApplicationsAdapterListener {

    override fun onInstall(item: VnnSettingsFragment.Application) {
        // With no package manager nothing changes and the chooser stays open.
        if (context.packageManager != null) {
            val buttonsLayout = setup.fragment.view!!.findViewById<LinearLayout>(R.id.buttons_layout)
            buttonsLayout.visibility = View.GONE

            val browser = setup.fragment.view!!.findViewById<WebView>(R.id.browser_view)
            browser.visibility = View.VISIBLE

            setup.fragment.view!!.findViewById<WebView>(R.id.browser_view).loadUrl(item.downloadUrl)

            dialog.dismiss()
        }
    }

    override fun onAdd(item: VnnSettingsFragment.Application) {
        // fun implementation not required here
    }

    override fun onUpdate(item: VnnSettingsFragment.Application) {
        // fun implementation not required here
    }

    override fun onRemove(item: VnnSettingsFragment.Application) {
        setup.fragment.appAdapter.add(item)
    }

}
