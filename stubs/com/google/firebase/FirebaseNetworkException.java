// Stand-in for com.google.firebase.FirebaseNetworkException (Firebase's SDK is not served here). The in-memory
// backend is always reachable, so nothing raises it; callers test for it.
package com.google.firebase;

/**
 * Extends Exception here; the real class extends FirebaseException.
 */
public class FirebaseNetworkException extends Exception {

	public FirebaseNetworkException(String message) {
		super(message);
	}
}
