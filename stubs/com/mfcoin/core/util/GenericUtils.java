// Stand-in for the coin library com.mfcoin.core (not served here): which coins an address may belong to.
package com.mfcoin.core.util;

import com.mfcoin.core.coins.CoinType;
import com.mfcoin.core.coins.MfcoinMain;

import org.bitcoinj.core.AddressFormatException;

import java.util.ArrayList;
import java.util.List;

public class GenericUtils {
	/** The coins whose address format the text has (this library knows MFCoin only); empty if none. */
	public static List<CoinType> getPossibleTypes(String address) {
		List<CoinType> types = new ArrayList<>();
		try {
			types.add(MfcoinMain.get().newAddress(address).getType());
		} catch (AddressFormatException e) {
			// not an address of a known coin
		}
		return types;
	}
}
