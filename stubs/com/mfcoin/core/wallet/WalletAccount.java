// Stand-in for the coin library com.mfcoin.core (not served here): an account of the wallet in one coin.
// T is the account's transaction type, A its address type.
package com.mfcoin.core.wallet;

import com.mfcoin.core.coins.CoinType;
import com.mfcoin.core.coins.Value;
import com.mfcoin.core.network.CoinNetwork;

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

	Wallet getWallet();

	/** Connects the account to the coin network, or disconnects it with null. */
	void setConnection(CoinNetwork network);
}
