// Stand-in for Google Play Billing 1.x's PurchasesUpdatedListener (com.android.billingclient, not served here).
package com.android.billingclient.api;

import androidx.annotation.Nullable;
import java.util.List;

public interface PurchasesUpdatedListener {
	void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases);
}
