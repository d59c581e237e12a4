// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase's SDK is not served here): the in-memory
// database of the app's database URL.
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

import java.util.Collections;

public class FirebaseDatabase {

	private final Repo repo;

	private FirebaseDatabase(Repo repo) {
		this.repo = repo;
	}

	public static FirebaseDatabase getInstance(FirebaseApp app) {
		// A new object on every call here; the real getInstance returns one per app.
		return new FirebaseDatabase(Repo.forUrl(app.getOptions().getDatabaseUrl()));
	}

	public DatabaseReference getReference() {
		return new DatabaseReference(repo, Collections.emptyList());
	}

	public void goOffline() {
		repo.setConnected(false);
	}

	public void goOnline() {
		repo.setConnected(true);
	}
}
