package io.velvitor.payment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import io.velvitor.R

/**
 * Helper class for [GoogleSignInClient]
 */
@SuppressLint("ServiceCast")
class GoogleSignInManager(private val context: Context) {

	private val signInClient: GoogleSignInClient

	/**
	 * Get last signed user account.
	 *
	 * @return GoogleSignInAccount if user already signed to the application
	 * or null otherwise
	 */
	val signedIn: GoogleSignInAccount?
		get() = GoogleSignIn.getLastSignedInAccount(context)

	init {
		// The ID token is issued for the client id in the auth_client string resource.
		val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
			.requestIdToken(context.getString(R.string.auth_client))
			.requestEmail()
			.requestId()
			.build()

		signInClient = GoogleSignIn.getClient(context, gso)
	}

	/**
	 * Launch an google sign in intent for the result
	 *
	 * @param activity where to start intent for the result
	 * @param requestCode request id
	 */
	fun signIn(activity: Activity, requestCode: Int) {
		val intent = signInClient.signInIntent
		// The result comes back to this activity's onActivityResult with the same requestCode.
		activity.startActivityForResult(intent, requestCode)
	}

	/**
	 * Log out current user
	 */
	fun signOut() {
		// The returned task is not awaited, so the sign-out may still be in progress when this
		// returns.
		signInClient.signOut()
	}

}
