package io.velvitor

/**
 * How the user is registered: not yet (INIT), with a Google account (SIMPLE) or with a wallet key (WALLET).
 */
enum class Mode {
	/**
	 * Stored by name in preferences, so renaming a constant breaks valueOf for saved values.
	 */
	INIT, SIMPLE, WALLET
}
