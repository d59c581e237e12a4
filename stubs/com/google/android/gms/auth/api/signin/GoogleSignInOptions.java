// Stand-in for Google Sign-In's GoogleSignInOptions (com.google.android.gms.auth, not served here): the account
// here always carries its address; the requested token and id are not made. Only the members this app calls.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

	private GoogleSignInOptions() {
	}

	public static final class Builder {
		public Builder(GoogleSignInOptions options) {
		}

		public Builder requestIdToken(String serverClientId) {
			return this;
		}

		public Builder requestEmail() {
			return this;
		}

		public Builder requestId() {
			return this;
		}

		/**
		 * Every request is ignored here; the real builder keeps them.
		 */
		public GoogleSignInOptions build() {
			return DEFAULT_SIGN_IN;
		}
	}
}
