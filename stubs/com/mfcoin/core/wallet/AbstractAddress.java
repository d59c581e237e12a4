// Stand-in for the coin library com.mfcoin.core (not served here): a coin address, the Base58Check form of a
// version byte (the coin's address or P2SH prefix) and a 20-byte key or script hash.
package com.mfcoin.core.wallet;

import com.mfcoin.core.coins.CoinType;

import org.bitcoinj.core.AddressFormatException;
import org.bitcoinj.core.VersionedChecksummedBytes;

public class AbstractAddress extends VersionedChecksummedBytes {
	private final CoinType type;

	public AbstractAddress(CoinType type, byte[] hash160) {
		super(type.getAddressHeader(), hash160);
		this.type = type;
	}

	public AbstractAddress(CoinType type, String address) throws AddressFormatException {
		super(address);
		if (bytes.length != 20 || (version != type.getAddressHeader() && version != type.getP2shHeader())) {
			throw new AddressFormatException("Not an " + type.getName() + " address: " + address);
		}
		this.type = type;
	}

	public CoinType getType() {
		return type;
	}
}
