// Stand-in for Google Play Billing 1.x's BillingFlowParams (com.android.billingclient, not served here). The
// store here replaces no SKU: the old SKU and proration mode are taken and not used.
package com.android.billingclient.api;

public final class BillingFlowParams {
	private String sku;

	public static final class Builder {
		private final BillingFlowParams params = new BillingFlowParams();

		public Builder setSku(String sku) {
			params.sku = sku;
			return this;
		}

		/**
		 * These three setters ignore their argument, unlike Play Billing's.
		 */
		public Builder setType(String type) {
			return this;
		}

		public Builder setOldSku(String oldSku) {
			return this;
		}

		public Builder setReplaceSkusProrationMode(int replaceSkusProrationMode) {
			return this;
		}

		public BillingFlowParams build() {
			return params;
		}
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	String getSku() {
		return sku;
	}
}
