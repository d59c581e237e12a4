package io.velvitor.wallet

import android.content.SharedPreferences

/** The wallet's settings: the last account shown and when the wallet screens were last resumed and stopped. */
class Configuration(private val prefs: SharedPreferences) {

    /**
     * A null id removes the key.
     */
    fun touchLastAccountId(accountId: String?) {
        prefs.edit().putString(PREFS_KEY_LAST_ACCOUNT, accountId).apply()
    }

    fun touchLastResume() {
        // The time is wall-clock milliseconds since the epoch. apply() saves asynchronously and
        // reports no failure.
        prefs.edit().putLong(PREFS_KEY_LAST_RESUME, System.currentTimeMillis()).apply()
    }

    fun touchLastStop() {
        prefs.edit().putLong(PREFS_KEY_LAST_STOP, System.currentTimeMillis()).apply()
    }

    companion object {
        private const val PREFS_KEY_LAST_ACCOUNT = "last_account"
        private const val PREFS_KEY_LAST_RESUME = "last_resume"
        private const val PREFS_KEY_LAST_STOP = "last_stop"
    }
}
