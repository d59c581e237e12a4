// Stand-in for the MFCoin network (its servers, which the coin library's accounts connect to): keeps each address's
// transactions in memory. It credits nothing by itself; only fund(), a test's own call, brings coins to an address.
// A broadcast payment is checked (each spent address signed it and holds what it gives) and moves the coins; the
// fee leaves the sender.
package com.mfcoin.core.network;

import com.mfcoin.core.coins.Value;
import com.mfcoin.core.wallet.AbstractAddress;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Utils;

import java.nio.charset.StandardCharsets;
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

	/** Records the payment; IllegalArgumentException if an input is not signed by its address or spends more than it holds. */
	public synchronized void broadcast(Payment payment) {
		long total = 0;
		for (Payment.Input input : payment.inputs) {
			if (!new AbstractAddress(input.address.getType(), Utils.sha256hash160(input.pubKey)).equals(input.address)
					|| !ECKey.verify(payment.hash().getBytes(), input.signature, input.pubKey)) {
				throw new IllegalArgumentException("Bad signature of " + input.address);
			}
			if (input.units <= 0 || balance(input.address) < input.units) {
				throw new IllegalArgumentException("Insufficient money at " + input.address);
			}
			total += input.units;
		}
		if (payment.amount.value <= 0 || total != payment.amount.value + payment.fee.value) {
			throw new IllegalArgumentException("Inputs don't match amount and fee");
		}
		for (Payment.Input input : payment.inputs) {
			fund(input.address, Value.valueOf(payment.amount.type, -input.units));
		}
		fund(payment.to, payment.amount);
	}

	private long balance(AbstractAddress address) {
		long units = 0;
		for (Transaction transaction : getTransactions(address)) units += transaction.value.value;
		return units;
	}

	public static class Transaction {
		public final AbstractAddress address;
		public final Value value;

		Transaction(AbstractAddress address, Value value) {
			this.address = address;
			this.value = value;
		}
	}

	/** Pays amount to an address; the inputs give amount + fee, each signed over hash() with its address's key. */
	public static class Payment {
		public final AbstractAddress to;
		public final Value amount;
		public final Value fee;
		public final List<Input> inputs = new ArrayList<>();

		public Payment(AbstractAddress to, Value amount, Value fee) {
			this.to = to;
			this.amount = amount;
			this.fee = fee;
		}

		public Sha256Hash hash() {
			StringBuilder text = new StringBuilder().append(to).append(' ').append(amount.value).append(' ').append(fee.value);
			for (Input input : inputs) text.append(' ').append(input.address).append(' ').append(input.units);
			return Sha256Hash.of(text.toString().getBytes(StandardCharsets.UTF_8));
		}

		public static class Input {
			public final AbstractAddress address;
			public final long units;
			public final byte[] pubKey;
			public byte[] signature;

			public Input(AbstractAddress address, long units, byte[] pubKey) {
				this.address = address;
				this.units = units;
				this.pubKey = pubKey;
			}
		}
	}
}
