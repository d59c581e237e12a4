// Stand-in for com.google.firebase.FirebaseApp (Firebase's SDK is not served here): named apps of this process.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseApp {

	private static final String DEFAULT_APP_NAME = "[DEFAULT]";
	private static final Map<String, FirebaseApp> APPS = new LinkedHashMap<>();

	private final String name;
	private final Context applicationContext;
	private final FirebaseOptions options;

	private FirebaseApp(String name, Context context, FirebaseOptions options) {
		this.name = name;
		this.applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.options = options;
	}

	public static FirebaseApp getInstance() {
		return getInstance(DEFAULT_APP_NAME);
	}

	public static synchronized FirebaseApp getInstance(String name) {
		FirebaseApp app = APPS.get(name);
		if (app == null) {
			throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist.");
		}
		return app;
	}

	public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
		return initializeApp(context, options, DEFAULT_APP_NAME);
	}

	public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
		// Names are taken as given here; the real initializeApp trims them first.
		if (APPS.containsKey(name)) {
			throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
		}
		FirebaseApp app = new FirebaseApp(name, context, options);
		APPS.put(name, app);
		return app;
	}

	public static synchronized List<FirebaseApp> getApps(Context context) {
		return new ArrayList<>(APPS.values());
	}

	public String getName() {
		return name;
	}

	public Context getApplicationContext() {
		return applicationContext;
	}

	public FirebaseOptions getOptions() {
		return options;
	}
}
