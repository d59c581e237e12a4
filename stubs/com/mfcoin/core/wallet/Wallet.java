// Stand-in for the coin library com.mfcoin.core (not served here): the HD wallet of a BIP39 mnemonic (no
// passphrase), with one account per coin.
package com.mfcoin.core.wallet;

import com.mfcoin.core.coins.CoinType;

import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.bitcoinj.crypto.MnemonicCode;
import org.bitcoinj.crypto.MnemonicException;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Wallet {
	private final List<String> mnemonic;
	private final DeterministicKey masterKey;
	private final List<WalletAccount<?, ?>> accounts = new ArrayList<>();

	/** MnemonicException if the words are not a BIP39 mnemonic (unknown word, length, checksum). */
	public Wallet(List<String> mnemonic, List<CoinType> coins) throws MnemonicException {
		MnemonicCode.INSTANCE.check(mnemonic);
		this.mnemonic = Collections.unmodifiableList(new ArrayList<>(mnemonic));
		masterKey = HDKeyDerivation.createMasterPrivateKey(MnemonicCode.toSeed(mnemonic, ""));
		for (CoinType coin : coins) {
			accounts.add(new WalletPocketHD(this, coin));
		}
	}

	/** Twelve new words (128 bits of entropy). */
	public static List<String> generateMnemonic() {
		byte[] entropy = new byte[16];
		new SecureRandom().nextBytes(entropy);
		try {
			return MnemonicCode.INSTANCE.toMnemonic(entropy);
		} catch (MnemonicException.MnemonicLengthException e) {
			throw new IllegalStateException(e);
		}
	}

	public List<String> getMnemonicCode() {
		return mnemonic;
	}

	public DeterministicKey getMasterKey() {
		return masterKey;
	}

	public List<WalletAccount<?, ?>> getAllAccounts() {
		return Collections.unmodifiableList(accounts);
	}
}
