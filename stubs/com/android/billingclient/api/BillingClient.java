// Stand-in for Google Play Billing 1.x's BillingClient (com.android.billingclient, not served here): answers from
// PlayStore, this machine's store, on the main thread. Only the members this app calls.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public final class BillingClient {

	public @interface BillingResponse {
		int OK = 0;
		int USER_CANCELED = 1;
		int ITEM_NOT_OWNED = 8;
	}

	public @interface SkuType {
		String INAPP = "inapp";
		String SUBS = "subs";
	}

	public static final class Builder {
		private PurchasesUpdatedListener listener;

		private Builder() {
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	private final PurchasesUpdatedListener listener;
	private final Handler main = new Handler(Looper.getMainLooper());
	private boolean ready;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	/**
	 * Ignores the context, which Play Billing uses to reach the Play Store.
	 */
	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * Ready at once and always OK here; Play Billing is ready only after its service connects, and
	 * this stub never calls onBillingServiceDisconnected.
	 */
	public void startConnection(BillingClientStateListener listener) {
		ready = true;
		main.post(() -> listener.onBillingSetupFinished(BillingResponse.OK));
	}

	public void endConnection() {
		ready = false;
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		return new Purchase.PurchasesResult(PlayStore.purchases(skuType));
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
		main.post(() -> listener.onSkuDetailsResponse(BillingResponse.OK,
				PlayStore.skuDetails(params.getSkusList(), params.getSkuType())));
	}

	/** Ends with the purchase recorded in PlayStore for the SKU, else as cancelled by the user. */
	public int launchBillingFlow(Activity activity, BillingFlowParams params) {
		Purchase purchase = PlayStore.purchase(params.getSku());
		if (purchase != null) {
			List<Purchase> purchases = new ArrayList<>();
			purchases.add(purchase);
			main.post(() -> listener.onPurchasesUpdated(BillingResponse.OK, purchases));
		} else {
			main.post(() -> listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
		}
		return BillingResponse.OK;
	}

	public void consumeAsync(String purchaseToken, ConsumeResponseListener listener) {
		int code = PlayStore.consume(purchaseToken) ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
		main.post(() -> listener.onConsumeResponse(code, purchaseToken));
	}
}
