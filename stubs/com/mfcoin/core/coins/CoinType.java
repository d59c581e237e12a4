// Stand-in for the coin library com.mfcoin.core (not served here): a coin's parameters (address prefixes, units,
// URI scheme, BIP44 index, fee of a payment) and its address parser.
package com.mfcoin.core.coins;

import com.mfcoin.core.wallet.AbstractAddress;

import org.bitcoinj.core.AddressFormatException;

public abstract class CoinType implements ValueType {
	private final String name;
	private final String symbol;
	private final String uriScheme;
	private final int addressHeader;
	private final int p2shHeader;
	private final int dumpedPrivateKeyHeader;
	private final int unitExponent;
	private final int bip44Index;
	private final long feeUnits;

	protected CoinType(String name, String symbol, String uriScheme, int addressHeader, int p2shHeader,
			int dumpedPrivateKeyHeader, int unitExponent, int bip44Index, long feeUnits) {
		this.name = name;
		this.symbol = symbol;
		this.uriScheme = uriScheme;
		this.addressHeader = addressHeader;
		this.p2shHeader = p2shHeader;
		this.dumpedPrivateKeyHeader = dumpedPrivateKeyHeader;
		this.unitExponent = unitExponent;
		this.bip44Index = bip44Index;
		this.feeUnits = feeUnits;
	}

	public String getName() {
		return name;
	}

	@Override
	public String getSymbol() {
		return symbol;
	}

	public String getUriScheme() {
		return uriScheme;
	}

	public int getAddressHeader() {
		return addressHeader;
	}

	public int getP2shHeader() {
		return p2shHeader;
	}

	public int getDumpedPrivateKeyHeader() {
		return dumpedPrivateKeyHeader;
	}

	@Override
	public int getUnitExponent() {
		return unitExponent;
	}

	public int getBip44Index() {
		return bip44Index;
	}

	/** What the network takes for a payment, besides its amount. */
	public Value getFeeValue() {
		return Value.valueOf(this, feeUnits);
	}

	/** The address the Base58 string names; AddressFormatException if it is not one of this coin's. */
	public AbstractAddress newAddress(String address) throws AddressFormatException {
		return new AbstractAddress(this, address);
	}
}
