/*
 * When the cancellation alert closes, this clears the show-subscription flag and puts a new
 * PaymentFragment in the activity's content container.
 */
package io.velvitor

import android.content.DialogInterface
import io.velvitor.fragment.payment.PaymentFragment
import io.velvitor.transport.CommandService

internal class ApplicationActivityDismissListener(val outer: ApplicationActivityCertRemovedCallback) : DialogInterface.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface?) {
        CommandService.showSubscriptionListener.value = false
        val fragmentTransaction = outer.outer.outer.outer.supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.content, PaymentFragment())
        // A plain commit throws if the activity has already saved its state, unlike the home
        // listener's commitAllowingStateLoss.
        fragmentTransaction.commit()
    }

}
