/*
 * Ends the pay manager's current operation when its dialog is dismissed, however the dismissal
 * happens.
 */
package io.velvitor.payment

import android.content.DialogInterface

internal class OrderKeyErrorDismissListener constructor(private val callback: OrderRequestCallback) : DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface) {
        callback.manager.onOperationProcessFinished()
    }
}
