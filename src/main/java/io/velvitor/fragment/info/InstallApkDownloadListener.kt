package io.velvitor.fragment.info

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.DownloadListener

import io.velvitor.R

internal class InstallApkDownloadListener(val fragment: VnnSettingsFragment, val view: View) : DownloadListener {

    // The downloaded package goes to the system's installer (INSTALL_APK); the list of applications comes back
    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        // The browser gives way to the buttons before the installer opens.
        view.findViewById<View>(R.id.browser_view).visibility = View.GONE
        view.findViewById<View>(R.id.buttons_layout).visibility = View.VISIBLE
        // Nothing starts while the fragment is detached. The result reaches
        // ApplicationActivity.onActivityResult as INSTALL_APK.
        fragment.activity?.startActivityForResult(Intent(Intent.ACTION_VIEW, Uri.parse(url)), VnnSettingsFragment.INSTALL_APK)
    }

}
