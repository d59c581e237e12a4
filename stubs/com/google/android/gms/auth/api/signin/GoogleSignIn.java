// Stand-in for Google Sign-In's GoogleSignIn (com.google.android.gms.auth, not served here): the signed-in
// account is the one SignInActivity set on this machine, kept in the app's preferences. Only the members called.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.SharedPreferences;
import androidx.annotation.Nullable;

public final class GoogleSignIn {
	private static final String EMAIL = "email";

	private GoogleSignIn() {
	}

	@Nullable
	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		String email = preferences(context).getString(EMAIL, null);
		return email == null ? null : new GoogleSignInAccount(email);
	}

	public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
		// The options are ignored here, unlike Google Sign-In, which applies them.
		return new GoogleSignInClient(context);
	}

	static void setSignedIn(Context context, @Nullable String email) {
		preferences(context).edit().putString(EMAIL, email).apply();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
	}
}
