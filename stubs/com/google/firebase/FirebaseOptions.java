// Stand-in for com.google.firebase.FirebaseOptions (Firebase's SDK is not served here).
package com.google.firebase;

public final class FirebaseOptions {

	private final String applicationId;
	private final String apiKey;
	private final String databaseUrl;

	private FirebaseOptions(String applicationId, String apiKey, String databaseUrl) {
		this.applicationId = applicationId;
		this.apiKey = apiKey;
		this.databaseUrl = databaseUrl;
	}

	public String getDatabaseUrl() {
		return databaseUrl;
	}

	public static final class Builder {
		private String applicationId;
		private String apiKey;
		private String databaseUrl;

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Builder setApiKey(String apiKey) {
			this.apiKey = apiKey;
			return this;
		}

		public Builder setDatabaseUrl(String databaseUrl) {
			this.databaseUrl = databaseUrl;
			return this;
		}

		/**
		 * Builds even with no application id, where Firebase's builder throws.
		 */
		public FirebaseOptions build() {
			return new FirebaseOptions(applicationId, apiKey, databaseUrl);
		}
	}
}
