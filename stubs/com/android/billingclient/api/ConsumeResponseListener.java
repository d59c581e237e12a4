// Stand-in for Google Play Billing 1.x's ConsumeResponseListener (com.android.billingclient, not served here).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
	void onConsumeResponse(int responseCode, String purchaseToken);
}
