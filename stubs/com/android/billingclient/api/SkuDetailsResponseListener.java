// Stand-in for Google Play Billing 1.x's SkuDetailsResponseListener (com.android.billingclient, not served here).
package com.android.billingclient.api;

import androidx.annotation.Nullable;
import java.util.List;

public interface SkuDetailsResponseListener {
	void onSkuDetailsResponse(int responseCode, @Nullable List<SkuDetails> skuDetailsList);
}
