/*
 * Returns a reference bound to the given service's walletId property, not its current value.
 */
package io.velvitor.messenger.service

internal fun destroyWalletIdReference(service: UserMessagesService) = service::walletId
