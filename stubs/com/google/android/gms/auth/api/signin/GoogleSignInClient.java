// Stand-in for Google Sign-In's GoogleSignInClient (com.google.android.gms.auth, not served here): signs in
// through SignInActivity. Only the members this app calls.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignInClient {
	private final Context context;

	GoogleSignInClient(Context context) {
		this.context = context;
	}

	public Intent getSignInIntent() {
		return new Intent(context, SignInActivity.class);
	}

	public Task<Void> signOut() {
		GoogleSignIn.setSignedIn(context, null);
		return Tasks.forResult(null);
	}
}
