// Stand-in for com.google.firebase.auth.FirebaseAuthException (Firebase's SDK is not served here).
package com.google.firebase.auth;

/**
 * Extends Exception here; the real class extends FirebaseException.
 */
public class FirebaseAuthException extends Exception {

	private final String errorCode;

	public FirebaseAuthException(String errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
