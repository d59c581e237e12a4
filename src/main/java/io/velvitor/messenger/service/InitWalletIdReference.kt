/*
 * Returns a reference bound to the given service's walletId property, not its current value.
 */
package io.velvitor.messenger.service

internal fun initWalletIdReference(service: UserMessagesService) = service::walletId
