// Stand-in for the coin library com.mfcoin.core (not served here): the kind of an amount, its symbol and units.
package com.mfcoin.core.coins;

public interface ValueType {
	String getSymbol();

	/** Decimal places of one coin: an amount of 10^exponent units is one coin. */
	int getUnitExponent();
}
