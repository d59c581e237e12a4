/*
 * Pairs a WalletState command type with an optional Bundle of arguments, for sending through
 * WalletState.subject.
 */
package io.velvitor.wallet.shared

import android.os.Bundle

class WalletCommand(val command: WalletState.Type, val bundle: Bundle?)
