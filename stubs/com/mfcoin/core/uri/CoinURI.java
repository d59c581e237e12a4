// Stand-in for the coin library com.mfcoin.core (not served here): a payment URI in the form of BIP21,
// mfcoin:<address>[?amount=<coins>][&label=<text>][&message=<text>].
package com.mfcoin.core.uri;

import com.mfcoin.core.coins.CoinType;
import com.mfcoin.core.coins.MfcoinMain;
import com.mfcoin.core.coins.Value;
import com.mfcoin.core.wallet.AbstractAddress;

import org.bitcoinj.core.AddressFormatException;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class CoinURI {
	private final CoinType type;
	private final AbstractAddress address;
	private Value amount;

	public CoinURI(String uri) throws CoinURIParseException {
		type = MfcoinMain.get();
		int colon = uri.indexOf(':');
		if (colon < 0 || !uri.substring(0, colon).equalsIgnoreCase(type.getUriScheme())) {
			throw new CoinURIParseException("Not an " + type.getUriScheme() + ": URI: " + uri);
		}
		String rest = uri.substring(colon + 1);
		if (rest.startsWith("//")) rest = rest.substring(2);
		int query = rest.indexOf('?');
		String addressPart = query < 0 ? rest : rest.substring(0, query);
		try {
			address = type.newAddress(addressPart);
		} catch (AddressFormatException e) {
			throw new CoinURIParseException("Bad address: " + addressPart, e);
		}
		if (query < 0) return;
		for (String parameter : rest.substring(query + 1).split("&")) {
			int equals = parameter.indexOf('=');
			if (equals < 1) throw new CoinURIParseException("Malformed parameter: " + parameter);
			String name = parameter.substring(0, equals);
			String value = decode(parameter.substring(equals + 1));
			// Label, message and any other parameter are decoded and then dropped, so this stub
			// keeps only the address and amount; the library's CoinURI also keeps label and
			// message for its getters.
			if (name.equals("amount")) {
				try {
					amount = Value.parse(type, value);
				} catch (ArithmeticException | NumberFormatException e) {
					throw new CoinURIParseException("Bad amount: " + value, e);
				}
				if (amount.value < 0) throw new CoinURIParseException("Negative amount: " + value);
			} else if (name.startsWith("req-")) {
				throw new CoinURIParseException("Unsupported required parameter: " + name);
			}
		}
	}

	public CoinType getTypeRequired() {
		return type;
	}

	public AbstractAddress getAddress() {
		return address;
	}

	/** Null when the URI names no amount. */
	public Value getAmount() {
		return amount;
	}

	public static String convertToCoinURI(AbstractAddress address, Value amount, String label, String message) {
		StringBuilder uri = new StringBuilder(address.getType().getUriScheme()).append(':').append(address);
		String separator = "?";
		if (amount != null) {
			uri.append(separator).append("amount=").append(amount.toPlainString());
			separator = "&";
		}
		if (label != null) {
			uri.append(separator).append("label=").append(encode(label));
			separator = "&";
		}
		if (message != null) uri.append(separator).append("message=").append(encode(message));
		return uri.toString();
	}

	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private static String decode(String text) throws CoinURIParseException {
		try {
			return URLDecoder.decode(text, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new CoinURIParseException("Malformed text: " + text, e);
		}
	}
}
