// Stand-in for the coin library com.mfcoin.core (not served here): an amount of a coin in its smallest units.
package com.mfcoin.core.coins;

import java.math.BigDecimal;

public class Value {
	public final ValueType type;
	public final long value;

	private Value(ValueType type, long units) {
		this.type = type;
		this.value = units;
	}

	public static Value valueOf(ValueType type, long units) {
		return new Value(type, units);
	}

	/** The amount written in coins ("1.5"); ArithmeticException past the coin's decimals, NumberFormatException if not a number. */
	public static Value parse(ValueType type, String coins) {
		return new Value(type, new BigDecimal(coins).movePointRight(type.getUnitExponent()).longValueExact());
	}

	/** In coins, without trailing zeros: "1.5". */
	public String toPlainString() {
		return coins().toPlainString();
	}

	/** In coins, at least two decimals, with the symbol: "1.50 MFC". */
	public String toFriendlyString() {
		BigDecimal coins = coins();
		return (coins.scale() < 2 ? coins.setScale(2) : coins).toPlainString() + " " + type.getSymbol();
	}

	private BigDecimal coins() {
		return BigDecimal.valueOf(value, type.getUnitExponent()).stripTrailingZeros();
	}
}
