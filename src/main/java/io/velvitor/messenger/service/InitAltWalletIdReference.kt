/*
 * Returns a reference bound to the given service's walletId property, not its current value.
 */
package io.velvitor.messenger.service

internal fun initAltWalletIdReference(service: UserMessagesService) = service::walletId
