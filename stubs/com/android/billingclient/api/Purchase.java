// Stand-in for Google Play Billing 1.x's Purchase (com.android.billingclient, not served here): a purchase
// recorded in PlayStore. Only the members this app calls.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {

	public static final class PurchasesResult {
		private final List<Purchase> purchasesList;

		PurchasesResult(List<Purchase> purchasesList) {
			this.purchasesList = purchasesList;
		}

		public List<Purchase> getPurchasesList() {
			return purchasesList;
		}
	}

	private final String sku;
	private final String purchaseToken;

	Purchase(String sku, String purchaseToken) {
		this.sku = sku;
		this.purchaseToken = purchaseToken;
	}

	public String getSku() {
		return sku;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}
}
