// Stand-in for com.google.firebase.database.Transaction (Firebase's SDK is not served here).
package com.google.firebase.database;

public class Transaction {

	public static Result success(MutableData data) {
		return new Result(true, data);
	}

	public static Result abort() {
		return new Result(false, null);
	}

	public static class Result {
		final boolean success;
		final MutableData data;

		private Result(boolean success, MutableData data) {
			this.success = success;
			this.data = data;
		}
	}

	public interface Handler {
		Result doTransaction(MutableData currentData);

		void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
	}
}
