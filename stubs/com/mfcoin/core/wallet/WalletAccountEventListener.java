// Stand-in for the coin library com.mfcoin.core (not served here): what an account tells its screens.
package com.mfcoin.core.wallet;

import com.mfcoin.core.coins.Value;

public interface WalletAccountEventListener {
	void onNewBalance(Value newBalance);
}
