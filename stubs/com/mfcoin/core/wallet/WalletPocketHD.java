// Stand-in for the coin library com.mfcoin.core (not served here): the BIP44 account of a coin,
// m/44'/coin'/0', with its external chain (receive addresses) m/44'/coin'/0'/0/i.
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

public class WalletPocketHD implements WalletAccount<CoinNetwork.Transaction, AbstractAddress> {
	private final Wallet wallet;
	private final CoinType type;
	private final DeterministicKey rootKey;
	private final DeterministicKey externalKey;
	private volatile CoinNetwork network;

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
		for (int index = 0; isUsed(externalAddress(index)); index++) {
			for (CoinNetwork.Transaction transaction : network.getTransactions(externalAddress(index))) {
				units += transaction.value.value;
			}
		}
		return Value.valueOf(type, units);
	}

	@Override
	public Wallet getWallet() {
		return wallet;
	}

	@Override
	public void setConnection(CoinNetwork network) {
		this.network = network;
	}

	private boolean isUsed(AbstractAddress address) {
		CoinNetwork network = this.network;
		return network != null && !network.getTransactions(address).isEmpty();
	}

	private AbstractAddress externalAddress(int index) {
		return new AbstractAddress(type, HDKeyDerivation.deriveChildKey(externalKey, index).getPubKeyHash());
	}
}
