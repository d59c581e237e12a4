/*
 * Handles Google Play Billing purchase-update callbacks by turning each response code into actions
 * on the shared PayManager. On success with a GOOGLE purchase type, the first purchase's token and
 * the manager's orderId are sent to onCertificateRequest. A user cancel shows an alert and reports
 * the cancel after it is dismissed. Every other code shows an error alert and ends the operation.
 * The manager's purchaseType is read to pick the success path and is reset on the way out.
 */
package io.velvitor.payment

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import io.velvitor.R

/**
 * Keeps no state of its own, so the GOOGLE branch runs only if purchaseType was set to GOOGLE on
 * the manager before this callback arrives.
 */
internal class PayManagerOnPostCreateClosure(private val manager: PayManager) : PurchasesUpdatedListener {

    override fun onPurchasesUpdated(
            responseCode: Int,
            purchases: MutableList<Purchase>?) {
        // A null purchase list with code 0 matches no inner branch and only reaches the final
        // purchaseType reset.
        when (responseCode) {
            0 -> { // OK
                if (purchases != null) {
                    // The choice rests on the manager's recorded type, not on the purchases; any
                    // other value, including null, goes to the else branch.
                    when (manager.purchaseType) {
                        PurchaseType.GOOGLE -> {
                            // Only the first purchase's token is used, even when the list holds
                            // several.
                            manager.onCertificateRequest(
                                    orderId = manager.orderId,
                                    token = purchases[0].purchaseToken
                            )
                            // Reset here because the return skips the reset at the end of the
                            // method.
                            manager.purchaseType = null
                            return
                        }
                        else -> {
                            manager.showAlert(
                                    title = manager.context.getString(R.string.unexpected_purchase_type),
                                    message = manager.purchaseType.toString())
                                    .setOnDismissListener {
                                        // The operation is finished only after the user closes the
                                        // alert.
                                        manager.onOperationProcessFinished()
                                    }
                        }
                    }
                }
            }
            1 -> { // USER_CANCELED
                manager.showAlert(
                        title = manager.context.getString(R.string.subs_payment_title),
                        message = manager.context.getString(R.string.user_payment_cancel))
                        .setOnDismissListener {
                            // The cancel is reported only when an orderId is set, and
                            // onOperationProcessFinished runs from inside the callback handed to
                            // onPurchaseCancel.
                            manager.orderId?.let { orderId ->
                                manager.onPurchaseCancel(
                                        orderId = orderId,
                                        function = {
                                            manager.onOperationProcessFinished()
                                        })
                            }
                        }
            }
            2 -> {
                manager.showAlert(
                        title = manager.context.getString(R.string.error),
                        message = "$responseCode SERVICE_UNAVAILABLE")
                // Unlike the cancel branch, the operation finishes at once, without waiting for
                // the alert to be dismissed.
                manager.onOperationProcessFinished()
            }
            3 -> {
                manager.showAlert(
                        title = manager.context.getString(R.string.error),
                        message = "$responseCode BILLING_UNAVAILABLE")
                manager.onOperationProcessFinished()
            }
            4 -> {
                manager.showAlert(
                        title = manager.context.getString(R.string.error),
                        message = "$responseCode ITEM_UNAVAILABLE")
                manager.onOperationProcessFinished()
            }
            5 -> {
                manager.showAlert(
                        title = manager.context.getString(R.string.error),
                        message = "$responseCode APP_INTERNAL_ERROR")
                manager.onOperationProcessFinished()
            }
            6 -> {
                manager.showAlert(
                        title = manager.context.getString(R.string.error),
                        message = "$responseCode ERROR")
                manager.onOperationProcessFinished()
            }
            7 -> {
                manager.showAlert(
                        title = manager.context.getString(R.string.error),
                        message = "$responseCode ITEM_ALREADY_OWNED")
                manager.onOperationProcessFinished()
            }
            8 -> {
                manager.showAlert(
                        title = manager.context.getString(R.string.error),
                        message = "$responseCode ITEM_NOT_OWNED")
                manager.onOperationProcessFinished()
            }
            -2 -> {
                manager.showAlert(
                        title = manager.context.getString(R.string.error),
                        message = "$responseCode FEATURE_NOT_SUPPORTED")
                manager.onOperationProcessFinished()
            }
            -1 -> {
                manager.showAlert(
                        title = manager.context.getString(R.string.error),
                        message = "$responseCode SERVICE_DISCONNECTED")
                manager.onOperationProcessFinished()
            }
            else -> {
                // Unlisted codes show only the number, for example "12".
                manager.showAlert(
                        title = manager.context.getString(R.string.error),
                        message = "$responseCode")
                manager.onOperationProcessFinished()
            }
        }
        // Clears the type after every branch except the GOOGLE one, so a later callback with no
        // fresh type falls to the unexpected-type alert.
        manager.purchaseType = null
    }
}
