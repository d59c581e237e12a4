package io.velvitor.payment

import androidx.appcompat.app.AlertDialog
import io.velvitor.transport.FirebaseTransportService

interface IPayPlayUiEvent {

	fun getPayManager() : PayManager

	fun onSignInEvent()

	fun onLoadProductEvent(type: FirebaseTransportService.ProductType)

	fun onStartPurchaseFlowEvent(code: String, productId: String,
								 localizedName: String, purchaseType: PurchaseType,
								 price: Long = 0L, currencyCode: String = "",
								 token: String = "")

	fun onCreateOrderRequest(skuType: String, productId: String,
							 localizedName: String, purchaseType: PurchaseType,
							 price: Long, currencyCode: String, showOrder: Boolean)

	fun onCancelSubscriptionEvent()
	fun getBalance()
	fun showAlertDialog(title: String, message: String?) : AlertDialog

}
