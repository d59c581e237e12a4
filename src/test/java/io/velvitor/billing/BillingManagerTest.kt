/*
 * Exercises BillingManager's SKU query, purchase flow, purchase query and consume. Each
 * purchase-flow update is recorded in updates as a response code with the purchase tokens. await
 * turns the callback queries into return values by idling the main looper once. The purchase test
 * relies on PlayStore.recordPurchase to make its second flow succeed.
 */
package io.velvitor.billing

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponse
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BillingManagerTest {

	private val updates = ArrayList<Pair<Int, List<String>?>>()
	/**
	 * The listener keeps only the tokens, or null when the library passes no purchase list, as in
	 * the cancelled flow below.
	 */
	private val manager by lazy {
		BillingManager(RuntimeEnvironment.getApplication(), PurchasesUpdatedListener { code, purchases ->
			updates.add(code to purchases?.map { it.purchaseToken })
		})
	}

	/**
	 * The result must arrive within one idle of the main looper. onError fails the test, and a
	 * listener not called by then makes value!! throw.
	 */
	private fun <T> await(query: (BillingManager.ICompleteListener<T>) -> Unit): T {
		var value: T? = null
		query(object : BillingManager.ICompleteListener<T> {
			override fun onComplete(result: T) { value = result }
			override fun onError(message: String) = throw AssertionError(message)
		})
		shadowOf(Looper.getMainLooper()).idle()
		return value!!
	}

	@Test
	fun skuDetailsComeInTheAskedOrderForKnownSkusOnly() {
		val details = await<List<PurchaseData>> {
			manager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, listOf("cover_free", "no_such_sku", "vnn_1_month"), it)
		}
		// no_such_sku is dropped, and the rest keep the order they were asked in.
		assertEquals(listOf("cover_free", "vnn_1_month"), details.map { it.productId })
		assertEquals("VNN for 1 month", details[1].displayTitle)
		assertEquals(4990000L, details[1].priceAmountMicros)
	}

	@Test
	fun aPurchaseFlowEndsUnpaidUnlessAPurchaseIsRecordedThenConsumeRemovesIt() {
		val activity = Robolectric.buildActivity(Activity::class.java).create().get()
		manager.startPurchaseFlow(BillingClient.SkuType.INAPP, activity, "vnn_12_months")
		shadowOf(Looper.getMainLooper()).idle()
		// With no recorded purchase, the flow reports USER_CANCELED with no purchases.
		assertEquals(listOf(BillingResponse.USER_CANCELED to null), updates)

		PlayStore.recordPurchase("vnn_12_months", "token-12")
		manager.startPurchaseFlow(BillingClient.SkuType.INAPP, activity, "vnn_12_months")
		shadowOf(Looper.getMainLooper()).idle()
		assertEquals(BillingResponse.OK to listOf("token-12"), updates[1])
		val owned = await<List<Purchase>> { manager.queryPurchasedSku(BillingClient.SkuType.INAPP, it) }
		assertEquals(listOf("vnn_12_months"), owned.map { it.sku })

		var consumed = -1
		manager.consumeSku("token-12", ConsumeResponseListener { code, _ -> consumed = code })
		shadowOf(Looper.getMainLooper()).idle()
		assertEquals(BillingResponse.OK, consumed)
		assertEquals(0, await<List<Purchase>> { manager.queryPurchasedSku(BillingClient.SkuType.INAPP, it) }.size)
	}
}
