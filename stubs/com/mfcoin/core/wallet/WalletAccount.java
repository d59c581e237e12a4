// Stand-in for the coin library com.mfcoin.core (not served here): an account of the wallet in one coin.
// T is the account's transaction type, A its address type.
package com.mfcoin.core.wallet;

import com.mfcoin.core.coins.CoinType;
import com.mfcoin.core.coins.Value;
import com.mfcoin.core.network.CoinNetwork;

import java.util.List;

public interface WalletAccount<T, A extends AbstractAddress> {
	/** Stable across a restore of the same words: derived from the account's public key. */
	String getId();

	CoinType getCoinType();

	String getDescriptionOrCoinName();

	/** The account's extended public key (Base58). */
	String getPublicKeySerialized();

	/** The first address that has received nothing yet. */
	A getReceiveAddress();

	boolean isAddressMine(AbstractAddress address);

	/** What the account's addresses have received, as the connected network shows it (zero while not connected). */
	Value getBalance();

	/** What the account's addresses received and gave, as the connected network shows it. */
	List<T> getTransactions();

	/** A payment of amount to the address plus the coin's fee, signed by the addresses it spends; IllegalArgumentException past the balance. */
	CoinNetwork.Payment signPayment(AbstractAddress to, Value amount);

	/** Sends the payment to the connected network (IllegalStateException if not connected). */
	void broadcast(CoinNetwork.Payment payment);

	/** Told of the balance when the account connects, disconnects or sends. */
	void addEventListener(WalletAccountEventListener listener);

	void removeEventListener(WalletAccountEventListener listener);

	Wallet getWallet();

	/** Connects the account to the coin network, or disconnects it with null. */
	void setConnection(CoinNetwork network);
}
