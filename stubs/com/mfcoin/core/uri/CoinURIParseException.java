// Stand-in for the coin library com.mfcoin.core (not served here): a text that is not a valid coin URI.
package com.mfcoin.core.uri;

public class CoinURIParseException extends Exception {
	public CoinURIParseException(String message) {
		super(message);
	}

	public CoinURIParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
