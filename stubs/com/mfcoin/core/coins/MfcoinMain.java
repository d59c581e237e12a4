// Stand-in for the coin library com.mfcoin.core (not served here): MFCoin's main network.
// MFCoin is a Bitcoin-derived coin; the values used here: addresses Base58Check with version 51 (they start with
// "M"), P2SH version 5, private keys (WIF) version 128 + 51 = 179; 1 MFC = 1 000 000 units (6 decimals, as the
// app's amounts in millionths show); URI scheme "mfcoin" (as PayManager builds); BIP44 coin index 77 (the
// ASCII code of "M"), so that an MFCoin account never shares keys with a Bitcoin account of the same words; a
// payment's fee 0.01 MFC.
package com.mfcoin.core.coins;

public class MfcoinMain extends CoinType {
	private static final MfcoinMain INSTANCE = new MfcoinMain();

	private MfcoinMain() {
		super("MFCoin", "MFC", "mfcoin", 51, 5, 179, 6, 77, 10_000);
	}

	public static CoinType get() {
		return INSTANCE;
	}
}
