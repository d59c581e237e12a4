package io.velvitor;

import android.preference.PreferenceManager;

import io.velvitor.wallet.WalletApplication;

/**
 * The application: holds the registration {@link Mode}, kept across starts, and the wallet.
 */
public class VelviTorApplication extends WalletApplication {

	private static final String MODE_PREFERENCE = "mode";

	public Mode getMode() {
		// No stored value means INIT. A stored name that matches no constant makes valueOf throw
		// IllegalArgumentException.
		return Mode.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString(MODE_PREFERENCE, Mode.INIT.name()));
	}

	public void setMode(Mode mode) {
		// apply writes to disk later, but getMode sees the new value at once.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString(MODE_PREFERENCE, mode.name()).apply();
	}
}
