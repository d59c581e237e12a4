// Stand-in for the coin library com.mfcoin.core (not served here): recognises a private key written out as text.
package com.mfcoin.core.wallet;

import com.mfcoin.core.coins.MfcoinMain;

import org.bitcoinj.core.AddressFormatException;
import org.bitcoinj.core.Base58;

public class SerializedKey {
	/** True for an MFCoin private key in wallet import format (Base58Check, version 179, 32 bytes, optional compression flag). */
	public static boolean isSerializedKey(String key) {
		try {
			byte[] bytes = Base58.decodeChecked(key);
			return (bytes[0] & 0xFF) == MfcoinMain.get().getDumpedPrivateKeyHeader()
					&& (bytes.length == 33 || (bytes.length == 34 && bytes[33] == 1));
		} catch (AddressFormatException e) {
			return false;
		}
	}
}
