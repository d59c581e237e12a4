// Stand-in for the coin library com.mfcoin.core (not served here): the BIP44 account of a coin,
// m/44'/coin'/0', with its external chain (receive addresses) m/44'/coin'/0'/0/i, whose keys sign its payments.
package com.mfcoin.core.wallet;

import com.mfcoin.core.coins.CoinType;
import com.mfcoin.core.coins.Value;
import com.mfcoin.core.network.CoinNetwork;

import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Utils;
import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.bitcoinj.params.MainNetParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WalletPocketHD implements WalletAccount<CoinNetwork.Transaction, AbstractAddress> {
	private final Wallet wallet;
	private final CoinType type;
	private final DeterministicKey rootKey;
	private final DeterministicKey externalKey;
	/**
	 * No transactions are stored here: balance, history and used addresses are all read live from
	 * the connected network. While disconnected, the balance is zero and the first address always
	 * counts as the receive address, whereas the library's account keeps its transactions and
	 * answers from them offline.
	 */
	private volatile CoinNetwork network;
	private final List<WalletAccountEventListener> listeners = new CopyOnWriteArrayList<>();

	WalletPocketHD(Wallet wallet, CoinType type) {
		this.wallet = wallet;
		this.type = type;
		DeterministicKey purpose = HDKeyDerivation.deriveChildKey(wallet.getMasterKey(), new ChildNumber(44, true));
		DeterministicKey coin = HDKeyDerivation.deriveChildKey(purpose, new ChildNumber(type.getBip44Index(), true));
		rootKey = HDKeyDerivation.deriveChildKey(coin, ChildNumber.ZERO_HARDENED);
		externalKey = HDKeyDerivation.deriveChildKey(rootKey, ChildNumber.ZERO);
	}

	@Override
	public String getId() {
		return Utils.HEX.encode(Sha256Hash.hash(rootKey.getPubKey()));
	}

	@Override
	public CoinType getCoinType() {
		return type;
	}

	@Override
	public String getDescriptionOrCoinName() {
		return type.getName();
	}

	/** An xpub: MFCoin uses Bitcoin's BIP32 version bytes. */
	@Override
	public String getPublicKeySerialized() {
		return rootKey.serializePubB58(MainNetParams.get());
	}

	public AbstractAddress getFirstExternalAddress() {
		return externalAddress(0);
	}

	@Override
	public AbstractAddress getReceiveAddress() {
		int index = 0;
		while (isUsed(externalAddress(index))) index++;
		return externalAddress(index);
	}

	@Override
	public boolean isAddressMine(AbstractAddress address) {
		for (int index = 0; ; index++) {
			AbstractAddress mine = externalAddress(index);
			if (mine.equals(address)) return true;
			if (!isUsed(mine)) return false;
		}
	}

	@Override
	public Value getBalance() {
		long units = 0;
		for (CoinNetwork.Transaction transaction : getTransactions()) units += transaction.value.value;
		return Value.valueOf(type, units);
	}

	@Override
	public List<CoinNetwork.Transaction> getTransactions() {
		List<CoinNetwork.Transaction> list = new ArrayList<>();
		CoinNetwork network = this.network;
		for (int index = 0; network != null; index++) {
			List<CoinNetwork.Transaction> received = network.getTransactions(externalAddress(index));
			if (received.isEmpty()) break;
			list.addAll(received);
		}
		return list;
	}

	/** Spends the used addresses in their order, each up to what it holds. */
	@Override
	public CoinNetwork.Payment signPayment(AbstractAddress to, Value amount) {
		CoinNetwork.Payment payment = new CoinNetwork.Payment(to, amount, type.getFeeValue());
		List<DeterministicKey> keys = new ArrayList<>();
		long needed = amount.value + payment.fee.value;
		for (int index = 0; needed > 0 && isUsed(externalAddress(index)); index++) {
			long held = 0;
			for (CoinNetwork.Transaction transaction : network.getTransactions(externalAddress(index))) held += transaction.value.value;
			if (held <= 0) continue;
			long units = Math.min(held, needed);
			DeterministicKey key = externalKey(index);
			payment.inputs.add(new CoinNetwork.Payment.Input(externalAddress(index), units, key.getPubKey()));
			keys.add(key);
			needed -= units;
		}
		if (needed > 0) throw new IllegalArgumentException("Insufficient money");
		for (int i = 0; i < keys.size(); i++) payment.inputs.get(i).signature = keys.get(i).sign(payment.hash()).encodeToDER();
		return payment;
	}

	@Override
	public void broadcast(CoinNetwork.Payment payment) {
		CoinNetwork network = this.network;
		if (network == null) throw new IllegalStateException("Not connected");
		network.broadcast(payment);
		notifyBalance();
	}

	@Override
	public void addEventListener(WalletAccountEventListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeEventListener(WalletAccountEventListener listener) {
		listeners.remove(listener);
	}

	private void notifyBalance() {
		Value balance = getBalance();
		// Listeners are called synchronously on the thread that connected or broadcast; the
		// library's account delivers events to listeners through an executor, the user thread by
		// default.
		for (WalletAccountEventListener listener : listeners) listener.onNewBalance(balance);
	}

	@Override
	public Wallet getWallet() {
		return wallet;
	}

	@Override
	public void setConnection(CoinNetwork network) {
		this.network = network;
		notifyBalance();
	}

	private boolean isUsed(AbstractAddress address) {
		CoinNetwork network = this.network;
		return network != null && !network.getTransactions(address).isEmpty();
	}

	private AbstractAddress externalAddress(int index) {
		return new AbstractAddress(type, externalKey(index).getPubKeyHash());
	}

	private DeterministicKey externalKey(int index) {
		return HDKeyDerivation.deriveChildKey(externalKey, index);
	}
}
