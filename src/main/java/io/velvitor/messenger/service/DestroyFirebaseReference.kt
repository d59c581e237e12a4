/*
 * Returns a reference bound to the given service's firebase property, not its current value.
 */
package io.velvitor.messenger.service

internal fun destroyFirebaseReference(service: UserMessagesService) = service::firebase
