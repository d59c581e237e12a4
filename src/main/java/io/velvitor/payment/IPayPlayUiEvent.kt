/*
 * Events a payment UI raises: it exposes an optional PayManager and hooks for sign-in, product
 * loading, purchases, orders, cancellation, balance and alert dialogs.
 */
package io.velvitor.payment

import androidx.appcompat.app.AlertDialog
import io.velvitor.transport.FirebaseTransportService

interface IPayPlayUiEvent {

	val payManager: PayManager?

	fun onSignInEvent()

	fun onLoadProductEvent(type: FirebaseTransportService.ProductType)

	/**
	 * Price, currency and token have defaults, so callers may pass only the product and purchase
	 * details.
	 */
	fun onStartPurchaseFlowEvent(productType: String, productId: String,
								 displayTitle: String, purchaseType: PurchaseType,
								 priceAmountMicros: Long = 0L, priceCurrencyCode: String = "",
								 token: String = "")

	fun onCreateOrderRequest(skuType: String, productId: String,
							 localizedName: String, purchaseType: PurchaseType,
							 price: Long, currencyCode: String, showOrder: Boolean)

	fun onCancelSubscriptionEvent()
	fun getBalance()
	fun showAlertDialog(title: String, message: String?) : AlertDialog

}
