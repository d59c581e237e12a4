// Stand-in for Google Sign-In's account chooser (com.google.android.gms.auth, not served here): signs in the
// account whose address is set on this machine (system property velvitor.signin.account, default user@localhost)
// and finishes with RESULT_OK and the account (extra "googleSignInAccount").
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class SignInActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String email = System.getProperty("velvitor.signin.account", "user@localhost");
		GoogleSignIn.setSignedIn(this, email);
		setResult(RESULT_OK, new Intent().putExtra("googleSignInAccount", new GoogleSignInAccount(email)));
		finish();
	}
}
