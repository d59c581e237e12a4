/*
 * Shows the activity's mode dialog once the subscription certificate arrives, unless the dialog is
 * already added or visible. Errors are ignored.
 */
package io.velvitor

import io.velvitor.security.service.receiver.SubCertReceiver
import java.security.cert.X509Certificate
import java.util.Date

internal class ApplicationActivitySubCertCallback(val outer: ApplicationActivityHomeItemClickListener) : SubCertReceiver.Callback {
    override fun onSuccess(subsCert: X509Certificate?) {
        val dialog = outer.outer.chooseModeDialog

        if(!(outer.outer.chooseModeDialog.isAdded || dialog.isVisible)) {
            // This is true only for a non-null certificate whose notAfter is still in the future.
            // A certificate that expired yesterday gives compareTo 1, so the result is false.
            dialog.init(outer.outer.vnnProvider, subsCert != null && Date().compareTo(subsCert.notAfter) < 0)
            dialog.showNow(outer.outer.supportFragmentManager, "chooseModeDialogTag")
        }
    }

    override fun onError(error: String) {}
}
