// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase's SDK is not served here): email and password
// accounts kept in memory, one user base for every FirebaseApp of this process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {

	private static final Map<String, FirebaseAuth> INSTANCES = new HashMap<>();
	// email -> {password, uid}
	private static final Map<String, String[]> USERS = new HashMap<>();
	private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	private final FirebaseApp app;
	private volatile String uid;

	private FirebaseAuth(FirebaseApp app) {
		this.app = app;
	}

	public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
		FirebaseAuth auth = INSTANCES.get(app.getName());
		if (auth == null || auth.app != app) {
			auth = new FirebaseAuth(app);
			INSTANCES.put(app.getName(), auth);
		}
		return auth;
	}

	public FirebaseApp getApp() {
		return app;
	}

	public String getUid() {
		return uid;
	}

	/**
	 * Fails with a plain FirebaseAuthException holding the code, where Firebase throws its
	 * subclasses; an empty email or password gets no check, where Firebase throws.
	 */
	public Task<Void> signInWithEmailAndPassword(String email, String password) {
		synchronized (USERS) {
			String[] user = USERS.get(email);
			if (user == null) {
				return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND",
						"There is no user record corresponding to this identifier."));
			}
			if (!user[0].equals(password)) {
				return Tasks.forException(new FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid."));
			}
			uid = user[1];
			return Tasks.forResult(null);
		}
	}

	/**
	 * Any password is taken, where Firebase refuses one under six characters.
	 */
	public Task<Void> createUserWithEmailAndPassword(String email, String password) {
		synchronized (USERS) {
			if (USERS.containsKey(email)) {
				return Tasks.forException(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
						"The email address is already in use by another account."));
			}
			StringBuilder id = new StringBuilder();
			for (int i = 0; i < 28; i++) {
				id.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
			}
			USERS.put(email, new String[]{password, id.toString()});
			uid = id.toString();
			return Tasks.forResult(null);
		}
	}
}
