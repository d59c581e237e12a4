// Stand-in for Google Play Billing 1.x's SkuDetailsParams (com.android.billingclient, not served here).
package com.android.billingclient.api;

import java.util.List;

public final class SkuDetailsParams {
	private List<String> skusList;
	private String skuType;

	public static final class Builder {
		private final SkuDetailsParams params = new SkuDetailsParams();

		public Builder setSkusList(List<String> skusList) {
			params.skusList = skusList;
			return this;
		}

		public Builder setType(String type) {
			params.skuType = type;
			return this;
		}

		public SkuDetailsParams build() {
			return params;
		}
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	List<String> getSkusList() {
		return skusList;
	}

	String getSkuType() {
		return skuType;
	}
}
