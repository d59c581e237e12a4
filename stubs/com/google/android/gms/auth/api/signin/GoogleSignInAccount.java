// Stand-in for Google Sign-In's GoogleSignInAccount (com.google.android.gms.auth, not served here): an account of
// this machine that does not expire. Only the members this app calls.
package com.google.android.gms.auth.api.signin;

import java.io.Serializable;

public final class GoogleSignInAccount implements Serializable {
	private final String email;

	GoogleSignInAccount(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * Always false here, unlike the real account, which can expire.
	 */
	public boolean isExpired() {
		return false;
	}
}
