// Stand-in for the MFCoin network (its servers, which the coin library's accounts connect to): keeps each address's
// transactions in memory. It credits nothing by itself; only fund(), a test's own call, brings coins to an address.
package com.mfcoin.core.network;

import com.mfcoin.core.coins.Value;
import com.mfcoin.core.wallet.AbstractAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoinNetwork {
	private static final CoinNetwork INSTANCE = new CoinNetwork();

	private final Map<AbstractAddress, List<Transaction>> transactions = new HashMap<>();

	public static CoinNetwork get() {
		return INSTANCE;
	}

	public synchronized void fund(AbstractAddress address, Value value) {
		transactions.computeIfAbsent(address, a -> new ArrayList<>()).add(new Transaction(address, value));
	}

	public synchronized List<Transaction> getTransactions(AbstractAddress address) {
		List<Transaction> list = transactions.get(address);
		return list == null ? new ArrayList<>() : new ArrayList<>(list);
	}

	public static class Transaction {
		public final AbstractAddress address;
		public final Value value;

		Transaction(AbstractAddress address, Value value) {
			this.address = address;
			this.value = value;
		}
	}
}
