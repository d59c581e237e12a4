// Stand-in for the Google Play store behind Play Billing (not served here): the catalogue comes from
// store-catalogue.json beside this file; purchases are kept in memory for the process. Nothing is bought by
// itself: only recordPurchase (a test's own call) records one.
package com.android.billingclient.api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;

public final class PlayStore {
	private static Map<String, SkuDetails> catalogue;
	private static final Map<String, Purchase> purchases = new LinkedHashMap<>();

	private PlayStore() {
	}

	/**
	 * Records a purchase of a catalogue SKU: the next billing flow for that SKU ends with it, and queryPurchases
	 * lists it until it is consumed.
	 */
	public static synchronized Purchase recordPurchase(String sku, String purchaseToken) {
		if (!catalogue().containsKey(sku)) throw new IllegalArgumentException("Unknown SKU: " + sku);
		Purchase purchase = new Purchase(sku, purchaseToken);
		purchases.put(sku, purchase);
		return purchase;
	}

	/** Whether purchaseToken is a recorded, not consumed purchase of sku. */
	public static synchronized boolean isPurchased(String sku, String purchaseToken) {
		Purchase purchase = purchases.get(sku);
		return purchase != null && purchase.getPurchaseToken().equals(purchaseToken);
	}

	static synchronized List<SkuDetails> skuDetails(List<String> skus, String type) {
		List<SkuDetails> found = new ArrayList<>();
		for (SkuDetails details : catalogue().values()) {
			if (details.getType().equals(type) && skus.contains(details.getSku())) found.add(details);
		}
		return found;
	}

	static synchronized Purchase purchase(String sku) {
		return purchases.get(sku);
	}

	static synchronized List<Purchase> purchases(String type) {
		List<Purchase> found = new ArrayList<>();
		for (Purchase purchase : purchases.values()) {
			if (catalogue().get(purchase.getSku()).getType().equals(type)) found.add(purchase);
		}
		return found;
	}

	static synchronized boolean consume(String purchaseToken) {
		return purchases.values().removeIf(purchase -> purchase.getPurchaseToken().equals(purchaseToken));
	}

	private static Map<String, SkuDetails> catalogue() {
		if (catalogue == null) {
			try (InputStream in = PlayStore.class.getResourceAsStream("store-catalogue.json")) {
				JSONArray items = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				catalogue = new LinkedHashMap<>();
				for (int i = 0; i < items.length(); i++) {
					SkuDetails details = new SkuDetails(items.getJSONObject(i));
					catalogue.put(details.getSku(), details);
				}
			} catch (IOException | JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return catalogue;
	}
}
